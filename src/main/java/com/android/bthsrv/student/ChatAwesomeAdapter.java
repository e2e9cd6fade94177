/*
 * Shows each ChatMessage in a list as one padded TextView, placed at the end or the start and
 * coloured by whether the student sent it.
 */
package com.android.bthsrv.student;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows chat lines: the student's own on the right, the others on the left.
 */
public class ChatAwesomeAdapter extends ArrayAdapter<ChatMessage>
{
	public ChatAwesomeAdapter(Context context, ArrayList<ChatMessage> messages)
	{
		super(context, 0, messages);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ChatMessage message = getItem(position);
		TextView textView = (TextView) convertView;
		// A recycled row is reused as it is, so text, gravity and colour are set on every call
		// below. Setting them only for new views would leave a recycled row with the previous
		// message's side and colour.
		if (textView == null)
		{
			textView = new TextView(getContext());
			textView.setPadding(20, 10, 20, 10);
		}
		textView.setText(message.message);
		textView.setGravity(message.isMine ? Gravity.END : Gravity.START);
		textView.setBackgroundColor(message.isMine ? Color.rgb(220, 248, 198) : Color.WHITE);
		return textView;
	}
}
