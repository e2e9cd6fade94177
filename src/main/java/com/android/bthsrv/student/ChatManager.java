package com.android.bthsrv.student;

import android.os.Handler;
import android.os.Looper;

import com.android.bthsrv.ConfigManager;
import com.belrorel.agent.commons.tools.UscObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holding the chat history list that adapters display directly.
 */
public class ChatManager 
{
	static Logger log = LoggerFactory.getLogger(ChatManager.class);
	
	private ChatManager()
	{
	}
	
	public static class Holder
	{
		final static ChatManager INSTANCE = new ChatManager();
	}
	
	public static ChatManager get()
	{
		return Holder.INSTANCE;
	}

	ArrayList<ChatMessage> history = new ArrayList<ChatMessage>();
	
	boolean chatWithAll = false;
	public boolean isChatWithAll()
	{
		return chatWithAll;
	}
	
	public void setChatWithAll(boolean chatWithAll)
	{
		this.chatWithAll = chatWithAll;
	}
	
	UscObservable onMessage = new UscObservable();
	public UscObservable getOnMessage()
	{
		return onMessage;
	}
	
	public ArrayList<ChatMessage> getHistory()
	{
		return history;
	}

	public String currentRoom;

	public void sendToTeacher(String message)
	{
		HashMap hm = new HashMap();
		hm.put("deviceID", ConfigManager.get().getID());
		hm.put("message", message);
		hm.put("@class", "chat");
		try
		{
			StudentManager.get().sendToTeacher(hm);
		}
		catch (Exception e)
		{
			log.error("", e);
		}
	}

	/**
	 * Static flag, so init does its work once per process.
	 */
	private static boolean initDone = false;
	public void init()
	{
		if(initDone) return;
		initDone = true;
		
	}
	
	public UscObservable onPreMessage = new UscObservable();
	
	/**
	 * A non-empty sender ID in the command overrides the passed one. onPreMessage fires before the
	 * append and onMessage after it, so observers see the new entry; all three run on the UI thread.
	 */
	public void handleMessageArrived(final CommandChat command, String senderID)
	{	
		if(!StringUtils.isEmpty(command.getSenderID())) senderID = command.getSenderID();
		
		try
		{
			// Sender "A1" with message "hi" gives "A1: hi"; Locale.US keeps the format fixed.
			final String str = String.format(Locale.US, "%s: %s", senderID, command.getMessage());
			// The list that the chat screen shows is changed only on the UI thread.
			new Handler(Looper.getMainLooper()).post(() -> {
				onPreMessage.notifyObservers();
				history.add(new ChatMessage(str, false));
				onMessage.notifyObservers(str);
			});
		}
		catch (Exception e)
		{
			log.error("", e);
		}
	}

	public void appendHistory(String s)
	{
		history.add(new ChatMessage(s, true));
	}
	
	public void appendHistory(ChatMessage m)
	{
		history.add(m);
	}
}
