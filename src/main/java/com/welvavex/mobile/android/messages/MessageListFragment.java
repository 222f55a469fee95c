/*
 * Shows the user's messages in a list backed by a cursor from MessageManager. Once the activity
 * exists, it binds the cursor through an adapter whose getView fills each row by column index. It
 * then asks the manager to fetch messages from the server. The same Handler is passed to the
 * fetch, mark-read and delete calls; when it gets a non-exception message, it requeries the cursor
 * and updates the empty-state view. The cursor is deactivated on pause and requeried on resume.
 */
package com.welvavex.mobile.android.messages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.WelvavexFragment;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.mobile.backpackerlib.R;

import java.text.DateFormat;
import java.util.Date;

public class MessageListFragment extends WelvavexFragment {

	private MessageManager messageManager;

	/**
	 * Columns are read by index: 0 id, 1 subject, 2 sender name, 3 time in seconds, 4 read flag, 5
	 * text.
	 */
	private Cursor messageCursor;
	private ListView messageListView;
	private RelativeLayout noMessagesView;
	private LinearLayout progressBar;
	private Handler handler;
	/**
	 * Fallback sender label, used when a message has no sender name.
	 */
	private String messageFromString;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.message_list_fragment, container, false);
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		messageFromString = getString(R.string.message_from);
		messageManager = MessageManager.getInstance();

		noMessagesView = (RelativeLayout) getActivity().findViewById(
				R.id.no_messages);
		noMessagesView.setVisibility(View.GONE);
		messageListView = (ListView) getActivity().findViewById(
				R.id.message_list);
		progressBar = (LinearLayout) getActivity()
				.findViewById(R.id.progress_bar);

		// Created on the UI thread, so its messages run there and can update views.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				progressBar.setVisibility(View.GONE);
				// A message carrying an Exception only hides the progress bar. Any other message
				// requeries the cursor and shows the empty view when no rows remain.
				if (msg.obj != null && msg.obj instanceof Exception) {
					if (msg.obj instanceof WelvavexException) {
					}
				} else {
					messageCursor.requery();
					noMessagesView
							.setVisibility(messageCursor.getCount() == 0 ? View.VISIBLE
									: View.GONE);
				}
			}
		};
		setupListView();

		// The cursor is bound before the fetch, so local rows show while the server call runs.
		messageManager.fetchMessagesFromServer(handler);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}

	@Override
	public void onPause() {
		super.onPause();
		if (messageCursor != null) {
			// Deactivation releases the cursor's data while paused; the requery in onResume
			// refills it.
			messageCursor.deactivate();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (messageCursor != null) {
			messageCursor.requery();
			noMessagesView.setVisibility(messageCursor.getCount() == 0 ? View.VISIBLE
					: View.GONE);
		}
	}

	private void setupListView() {

		messageCursor = messageManager.getMessageCursor();
		noMessagesView.setVisibility(messageCursor.getCount() == 0 ? View.VISIBLE
				: View.GONE);

		// The from/to arrays name subject and sender, but the getView override below sets every
		// row field itself.
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				getActivity(), R.layout.list_item_message, messageCursor,
				new String[] { "subject", "from_name" },
				new int[] { R.id.SubjectView, R.id.FromView }) {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				// Rows are recycled, and a reused convertView still has its old styles and
				// listeners, so every field and listener below is reset on each call.
				View v = convertView;
				if (v == null) {
					final LayoutInflater vi = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					v = vi.inflate(R.layout.list_item_message, null);
				}
				// setup the text in the subject
				messageCursor.moveToPosition(position);

				TextView subjectView = ((TextView) v
						.findViewById(R.id.SubjectView));
				// Read flag 0 means unread, shown with a bold subject; a recycled row is reset.
				subjectView.setTypeface(null, messageCursor.getInt(4) == 0 ? Typeface.BOLD : Typeface.NORMAL);
				subjectView.setText(messageCursor.getString(1));

				((TextView) v.findViewById(R.id.FromView))
						.setText(getFromString(messageCursor.getString(2)));
				// for unread messages we want to have the letters be bold
				((TextView) v.findViewById(R.id.FromView)).setTextAppearance(getActivity(), messageCursor.getInt(4)== 1?  R.style.NormalText : R.style.BoldText);

				long utcTime = messageCursor.getLong(3); // in seconds
				// Seconds are converted to milliseconds for Date, so 1,000,000 s becomes
				// 1,000,000,000 ms, formatted in the default locale's date style.
				Date date = new Date(utcTime * 1000);
				String messageDate = DateFormat.getDateInstance().format(
						date.getTime());
				((TextView) v.findViewById(R.id.DateView)).setText(messageDate);

				((ImageView) v.findViewById(R.id.unread_indicator))
						.setImageResource(messageCursor.getInt(4) == 1 ? R.drawable.icon_read
								: R.drawable.icon_unread);
				// Captured per row, so the quick-action button acts on the message shown when the
				// row was bound.
				final int messageId = (int) messageCursor.getLong(0);
				ImageButton btn = (ImageButton) v
						.findViewById(R.id.QuickActionButton);
				btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showActionBar(v, messageId);
					}
				});
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// position is captured at bind time; launchMessageView moves the cursor to
						// it itself.
						launchMessageView(position);
					}
				});
				return v;
			}

		};

		messageListView.setAdapter(adapter);
	}

	private void launchMessageView(int position) {
		// The id, subject, sender and text are read from the row before launching; a missing
		// sender falls back through getFromString.
		messageCursor.moveToPosition(position);
		int id = messageCursor.getInt(0);
		Intent i = new Intent(getActivity(), MessageViewActivity.class);
		i.putExtra(android.provider.BaseColumns._ID, id);
		i.putExtra("subject",
				messageCursor.getString(1));
		i.putExtra("from_name",
				getFromString(messageCursor.getString(2)));
		i.putExtra("text",
				messageCursor.getString(5));
		startActivity(i);
		// mark the opened message as read
		messageManager.markMessageRead(id, true, handler);
	}

	/**
	 * Returns the localized "from" label for a null sender, and otherwise the sender unchanged.
	 */
	private String getFromString(String originalFrom) {
		if (originalFrom == null) {
			return messageFromString;
		} else {
			return originalFrom;
		}
	}

	/**
	 * A new popup is built on every tap and anchored to the tapped button.
	 */
	private void showActionBar(View anchorView, final int messageId) {
		PopupActionBar actionBar = new PopupActionBar(anchorView);
		addActionItems(actionBar, messageId);
		actionBar.show(anchorView);
	}

	private void addActionItems(final PopupActionBar actionBar,
			final int messageId) {
		// A single untitled delete item, whose action asks for confirmation before deleting.
		ActionBarItem action = (new ActionBarItem(R.drawable.icon_trip_delete,
				null, new ActionBarItem.ItemAction() {

					@Override
					public void action(final PopupActionBar actionBar) {
						new AlertDialog.Builder(getActivity())
								.setMessage("     Confirm Deletion    ")
								.setPositiveButton("Delete",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The shared handler receives the outcome, so the
												// list is requeried after a deletion that does not
												// report an exception.
												messageManager.deleteMessage(
														messageId, handler);
												actionBar.dismiss();
											}
										})
								.setNegativeButton("Don't Delete",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Both buttons dismiss the popup; only Delete calls
												// the manager.
												actionBar.dismiss();
											}
										}).show();

					}
				}));

		actionBar.addActionItem(action);
	}

	/**
	 * Interface that is used to inform that a message was selected.
	 */
	public interface OnMessageSelectedListener {

		/**
		 * Lets its interested that a message is selected
		 */

		public void onMessageSelected();
	}
}
