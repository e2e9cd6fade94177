/*
 * Holds one snapshot of a connection's state: a ConnectionState, a creation Date, a separate
 * numeric timestamp, an error string and boolean flags about offer and answer, candidate pairs,
 * DTLS and remote candidates. Every field is read and written only through plain getters and
 * setters with no checks, so callers decide which flags apply and in what order they change.
 * getConnectionStateString turns the state into a fixed name for display or logging.
 */
package fm.liveswitch;

import java.util.Date;

public class ConnectionStateRecord
{
	/**
	 * Filled with the time of construction; setDateTime can replace it later.
	 */
	private Date _dateTime;
	private ConnectionState _state;
	/**
	 * Kept apart from _dateTime and left at 0 until setTimeStamp is called, since the class never
	 * derives one from the other.
	 */
	private long _timeStamp;
	/**
	 * Offer and answer are independent flags; nothing here stops both, or neither, from being
	 * true.
	 */
	private boolean _offer;
	private boolean _answer;
	private boolean _sent;
	/**
	 * Stays null until setError is called.
	 */
	private String _error;
	private boolean _mediaIntent;
	/**
	 * Set and unset are separate flags, not one toggle, so both can be true at once.
	 */
	private boolean _activeCandidatePairSet;
	private boolean _activeCandidatePairUnset;
	private boolean _dtlsConnecting;
	private boolean _dtlsConnected;
	private boolean _firstRemotePeerCandidateDiscovered;
	private boolean _firstRemoteCandidateSignaled;
	private boolean _firstRemoteCandidateProcessed;

	public boolean getActiveCandidatePairSet()
	{
		return _activeCandidatePairSet;
	}
	public boolean getActiveCandidatePairUnset()
	{
		return _activeCandidatePairUnset;
	}
	public boolean getAnswer()
	{
		return _answer;
	}
	/**
	 * Checks the state against eight known ConnectionState values in turn and returns the matching
	 * name; for example, Connected gives "Connected", and any value that matches none of them
	 * gives "Unknown".
	 */
	public String getConnectionStateString()
	{
		if (Global.equals(getState(), ConnectionState.New))
		{
			return "New";
		}
		else if (Global.equals(getState(), ConnectionState.Initializing))
		{
			return "Initializing";
		}
		else if (Global.equals(getState(), ConnectionState.Connecting))
		{
			return "Connecting";
		}
		else if (Global.equals(getState(), ConnectionState.Connected))
		{
			return "Connected";
		}
		else if (Global.equals(getState(), ConnectionState.Closing))
		{
			return "Closing";
		}
		else if (Global.equals(getState(), ConnectionState.Closed))
		{
			return "Closed";
		}
		else if (Global.equals(getState(), ConnectionState.Failing))
		{
			return "Failing";
		}
		else if (Global.equals(getState(), ConnectionState.Failed))
		{
			return "Failed";
		}
		else
		{
			return "Unknown";
		}
	}
	public Date getDateTime()
	{
		return _dateTime;
	}
	public boolean getDtlsConnected()
	{
		return _dtlsConnected;
	}
	public boolean getDtlsConnecting()
	{
		return _dtlsConnecting;
	}
	public String getError()
	{
		return _error;
	}
	public boolean getFirstRemoteCandidateProcessed()
	{
		return _firstRemoteCandidateProcessed;
	}
	public boolean getFirstRemoteCandidateSignaled()
	{
		return _firstRemoteCandidateSignaled;
	}
	public boolean getFirstRemotePeerCandidateDiscovered()
	{
		return _firstRemotePeerCandidateDiscovered;
	}
	public boolean getMediaIntent()
	{
		return _mediaIntent;
	}
	public boolean getOffer()
	{
		return _offer;
	}
	public boolean getSent()
	{
		return _sent;
	}
	public ConnectionState getState()
	{
		return _state;
	}
	public long getTimeStamp()
	{
		return _timeStamp;
	}
	public void setActiveCandidatePairSet(boolean value)
	{
		_activeCandidatePairSet = value;
	}
	public void setActiveCandidatePairUnset(boolean value)
	{
		_activeCandidatePairUnset = value;
	}
	public void setAnswer(boolean value)
	{
		_answer = value;
	}
	public void setDateTime(Date dateTime)
	{
		_dateTime = dateTime;
	}
	public void setDtlsConnected(boolean value)
	{
		_dtlsConnected = value;
	}
	public void setDtlsConnecting(boolean value)
	{
		_dtlsConnecting = value;
	}
	public void setError(String error)
	{
		_error = error;
	}
	public void setFirstRemoteCandidateProcessed(boolean value)
	{
		_firstRemoteCandidateProcessed = value;
	}
	public void setFirstRemoteCandidateSignaled(boolean value)
	{
		_firstRemoteCandidateSignaled = value;
	}
	public void setFirstRemotePeerCandidateDiscovered(boolean value)
	{
		_firstRemotePeerCandidateDiscovered = value;
	}
	public void setMediaIntent(boolean value)
	{
		_mediaIntent = value;
	}
	public void setOffer(boolean value)
	{
		_offer = value;
	}
	public void setSent(boolean value)
	{
		_sent = value;
	}
	public void setState(ConnectionState state)
	{
		_state = state;
	}
	public void setTimeStamp(long timeStamp)
	{
		_timeStamp = timeStamp;
	}

	/**
	 * Only the Date is set here; the flags start false, the state and error start null, and the
	 * timestamp starts at 0 by Java defaults.
	 */
	public ConnectionStateRecord() {
		_dateTime = new Date();
	}
}
