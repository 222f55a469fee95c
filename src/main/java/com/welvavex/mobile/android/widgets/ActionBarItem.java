package com.welvavex.mobile.android.widgets;

/** One action of a PopupActionBar: an icon, an optional label and what a tap does. */
public class ActionBarItem {

	/** Runs when the item is tapped; the bar stays open until the action dismisses it. */
	public interface ItemAction {
		void action(PopupActionBar actionBar);
	}

	final int iconId;
	final String label;
	final ItemAction action;

	public ActionBarItem(int iconId, String label, ItemAction action) {
		this.iconId = iconId;
		this.label = label;
		this.action = action;
	}
}
