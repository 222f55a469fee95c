package com.welvavex.mobile.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welvavex.mobile.android.R;

/**
 * Lets the user pick a tool to jump to. After it closes, getActivityName() is the picked tool's
 * class name (null when none was picked) and getPrecondition() what that tool needs first (0 none,
 * 1 login, 3 login and Facebook, 8 map caching).
 */
public class ToolJumpDialog extends Dialog {

	private final CharSequence[] classNames;
	private final int[] preconditions;
	private String activityName;
	private int precondition;

	public ToolJumpDialog(Context context) {
		super(context);
		setTitle(R.string.tool_jump_title);
		classNames = context.getResources().getTextArray(R.array.tool_classes_main);
		preconditions = context.getResources().getIntArray(R.array.tool_preconditions_main);
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1,
				context.getResources().getTextArray(R.array.tool_names_main)));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				activityName = classNames[position].toString();
				precondition = preconditions[position];
				dismiss();
			}
		});
		setContentView(list);
	}

	/** The dialog is kept and shown again: each showing starts with nothing picked. */
	@Override
	protected void onStart() {
		super.onStart();
		activityName = null;
		precondition = 0;
	}

	public String getActivityName() {
		return activityName;
	}

	public int getPrecondition() {
		return precondition;
	}
}
