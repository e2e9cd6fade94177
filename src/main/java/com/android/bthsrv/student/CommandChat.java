package com.android.bthsrv.student;

/**
 * A chat message from the teacher.
 */
public class CommandChat extends CommandBase
{
	private static final long serialVersionUID = 1L;

	String message;
	String senderID;

	public String getMessage()
	{
		return message;
	}

	public String getSenderID()
	{
		return senderID;
	}
}
