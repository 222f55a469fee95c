package com.welvavex.mobile.android;

/** Names shared between screens. */
public final class Constants {

	public static final class Fragment {
		public static final class Tag {
			/** The one dialog fragment a screen shows at a time. */
			public static final String dialog = "dialog";
		}
	}
}
