/*
 * Silence command holding three values: whether to silence now, whether to hide the system bar
 * (true unless set) and a text (empty unless set). The constructors set only the values they are
 * given and keep the other defaults. toString reports silenceNow alone.
 */
package com.android.bthsrv.student;

public class CommandSilence extends CommandBase
{
	private static final long serialVersionUID = 1L;

	public CommandSilence()
	{}
	
	boolean silenceNow;
	boolean hidesysBar = true;
	String silenceText = "";
	
	public String getSilenceText()
	{
		return silenceText;
	}
	
	public void setSilenceText(String silenceText)
	{
		this.silenceText = silenceText;
	}
	
	public CommandSilence(boolean silenceNow)
	{
		this.silenceNow = silenceNow;
	}
	
	public CommandSilence(boolean silenceNow, boolean hidesysBar)
	{
		this.silenceNow = silenceNow;
		this.hidesysBar = hidesysBar;
	}

	public CommandSilence(boolean silenceNow, boolean hidesysBar, String silenceText)
	{
		// Reuses the two-flag constructor, then stores the text as given, including null.
		this(silenceNow, hidesysBar);
		
		this.silenceText = silenceText;
	}

	public boolean isHidesysBar()
	{
		return hidesysBar;
	}
	
	public void setHidesysBar(boolean hidesysBar)
	{
		this.hidesysBar = hidesysBar;
	}
	
	public boolean isSilenceNow()
	{
		return silenceNow;
	}
	
	public void setSilenceNow(boolean silenceNow)
	{
		this.silenceNow = silenceNow;
	}
	
	@Override
	public String toString()
	{
		return "CommandSilence [silenceNow=" + silenceNow + "]";
	}
}
