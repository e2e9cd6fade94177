/*
 * Builds a fragment's chat view over the shared ChatManager history and sends what the user types.
 * It listens to two ChatManager observables. onPreMessage switches off the adapter's automatic
 * refresh before an incoming message is stored, and onMessage triggers a refresh and a scroll on
 * the UI thread. onStart and onStop must be paired so these observers are added and removed
 * together. Subclasses supply the recipients through getTarget.
 */
package com.android.bthsrv.student;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.bthsrv.Manager;
import com.belrorel.lib.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChatHelperBase implements Observer
{
	static Logger log = LoggerFactory.getLogger(ChatHelperBase.class);
	
	Fragment fragment;
	private View view;
	public CheckBox checkBoxToAll;
	ChatAwesomeAdapter adapter;
	private ListView chat_list;
	private EditText editTextHistory;
	private EditText editTextChatInput;
	
	public EditText getEditTextHistory()
	{
		return editTextHistory;
	}
	
	public EditText getEditTextChatInput()
	{
		return editTextChatInput;
	}
	
	public View getView()
	{
		return view;
	}
	
	public void setView(View view)
	{
		this.view = view;
	}
	
	public ChatHelperBase(Fragment fragment, LayoutInflater inflater, final ViewGroup container)
	{
		this.fragment = fragment;
		
		view = inflater.inflate(R.layout.chat_main, container, false);
		
		// The adapter wraps the very list ChatManager holds, so appends made there appear after
		// notifyDataSetChanged.
		adapter = new ChatAwesomeAdapter(Manager.get().appContext, ChatManager.get().getHistory());

		chat_list = (ListView) view.findViewById(R.id.chat_list);
		chat_list.setAdapter(adapter);
		
		editTextChatInput = (EditText) view.findViewById(R.id.editTextChatInput);
		checkBoxToAll = (CheckBox) view.findViewById(R.id.checkBoxChatForAll);
		checkBoxToAll.setChecked(ChatManager.get().isChatWithAll());
		
		view.findViewById(R.id.buttonSendChatMessage).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				sendMessage();
			}
		});
	}

	/**
	 * The text is stored as an outgoing (own) message before sendToTeacher and the input is
	 * cleared afterwards. Empty text is not filtered out.
	 */
	public void sendMessage()
	{
		String text = editTextChatInput.getText().toString();
		addNewMessage(new ChatMessage(text, true));
			
		ChatManager.get().sendToTeacher(text);
		editTextChatInput.setText("");
	}

	private void addNewMessage(ChatMessage m)
	{
		ChatManager.get().appendHistory(m);
		adapter.notifyDataSetChanged();
		// Scrolls to the newest entry; the list cannot be empty here because a message was just
		// appended.
		chat_list.setSelection(ChatManager.get().getHistory().size() - 1);
	}
	
	public abstract ArrayList<String> getTarget();
	
	@Override
	public void update(Observable o, Object arg)
	{
		Activity activity = fragment.getActivity();
		if(activity == null) return;
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					adapter.notifyDataSetChanged();
					chat_list.setSelection(ChatManager.get().getHistory().size() - 1);
				}
				catch (Exception e)
				{
					log.error("", e);
				}
			}
		});
	}
	
	/**
	 * Runs before ChatManager appends an incoming message and stops the adapter from
	 * auto-refreshing on changes; update refreshes it explicitly on the UI thread.
	 */
	Observer onPreMessageObserver = new Observer()
	{
		public void update(Observable arg0, Object arg1)
		{
			adapter.setNotifyOnChange(false);
		}
	};
	
	public void onStart()
	{
		ChatManager.get().getOnMessage().addObserver(this);
		ChatManager.get().onPreMessage.addObserver(onPreMessageObserver);
	}

	public void onStop()
	{
		ChatManager.get().getOnMessage().deleteObserver(this);
		ChatManager.get().onPreMessage.deleteObserver(onPreMessageObserver);
	}
	public void onDestroy()
	{
	}
}
