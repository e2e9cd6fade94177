/*
 * Self-contained chat list activity: messages go into its own list rather than ChatManager's
 * history, and it starts with one sample message. Sending only appends locally and scrolls to the
 * newest entry.
 */
package com.android.bthsrv.student;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belrorel.lib.R;

import java.util.ArrayList;
import java.util.Random;

public class ChatMessageActivity extends ListActivity
{
	ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
	ChatAwesomeAdapter adapter;
	EditText text;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_main);
		text = (EditText)findViewById(R.id.editTextChatInput);
		setListAdapter(adapter = new ChatAwesomeAdapter(this, messages));
		
		addNewMessage(new ChatMessage("mmm, well, using 9 patches png to show them.", true));
	}

	public void sendMessage(View view)
	{
		// The input is trimmed, so whitespace-only text adds nothing and the input is not cleared
		// in that case.
		String str = text.getText().toString().trim();
		
		if(str.length() > 0)
		{
			text.setText("");
			addNewMessage(new ChatMessage(str, true));
		}
	}

	void addNewMessage(ChatMessage m)
	{
		messages.add(m);
		adapter.notifyDataSetChanged();
		getListView().setSelection(messages.size() - 1);
	}

	static Random rand = new Random();
}
