package com.welvavex.mobile.android.messages;

/** Smallest version with the members called so far; its owner's class replaces it. */
public class MessageManager {
	private static final MessageManager instance = new MessageManager();
	public static MessageManager getInstance() { return instance; }
	public int getUnreadMessageCount() { return 0; }
}
