/*
 * Records one state change: a state name, a timestamp string, incremental and total elapsed times,
 * and an ordered list of events. fromJson builds an empty instance and has JsonSerializer pass
 * each key and raw JSON value to deserializeProperties, which sets the matching field. Events
 * never come from JSON; they are only appended with addEvent.
 */
package fm.liveswitch;

import java.util.ArrayList;

class StateTransition
{
	/**
	 * Events keep their insertion order; duplicates and null are accepted as given.
	 */
	private ArrayList<StateTransitionEvent> __events = new ArrayList<StateTransitionEvent>();
	private long _incrementalTime;
	private String _state;
	private String _timestamp;
	private long _totalElapsedTime;

    public void addEvent(StateTransitionEvent event)
    {
        __events.add(event);
    }

	/**
	 * Matches key names exactly; a null or unrecognised key changes nothing, and a repeated key
	 * overwrites the earlier value. Both time fields are parsed as integers and unwrapped into
	 * long.
	 */
	protected void deserializeProperties(String key, String jsonValue) {
		if (key != null) {
			if (Global.equals(key, "state")) {
				this.setState(JsonSerializer.deserializeString(jsonValue));
			} else {
				if (Global.equals(key, "timestamp")) {
					this.setTimestamp(JsonSerializer.deserializeString(jsonValue));
				} else {
					if (Global.equals(key, "incrementalTime")) {
						this.setIncrementalTime(JsonSerializer.deserializeInteger(jsonValue).getValue());
					} else {
						if (Global.equals(key, "totalElapsedTime")) {
							this.setTotalElapsedTime(JsonSerializer.deserializeInteger(jsonValue).getValue());
						}
					}
				}
			}
		}
	}

	/**
	 * The first callback supplies the new object and the second routes each property to
	 * deserializeProperties; fields whose keys are absent keep their defaults: null strings and
	 * zero times.
	 */
	public static StateTransition fromJson(String jsonValue) {
		return JsonSerializer.deserializeObject(jsonValue, new IFunction0<StateTransition>() {
			public StateTransition invoke() {
				return new StateTransition();
			}
		}, new IAction3<StateTransition, String, String>() {
			public void invoke(StateTransition item, String key, String jsonValue) {
				item.deserializeProperties(key, jsonValue);
			}
		});
	}

    public StateTransitionEvent[] getEvents()
    {
		// Returns a new array, so changing it does not alter the internal list.
		return __events.toArray(new StateTransitionEvent[0]);
	}

	public long getIncrementalTime() {
		return _incrementalTime;
	}

	public String getState() {
		return _state;
	}

	public String getTimestamp() {
		return _timestamp;
	}

	public long getTotalElapsedTime() {
		return _totalElapsedTime;
	}

	public void setIncrementalTime(long value) {
		_incrementalTime = value;
	}

	public void setState(String value) {
		_state = value;
	}

	public void setTimestamp(String value) {
		_timestamp = value;
	}

	public void setTotalElapsedTime(long value) {
		_totalElapsedTime = value;
	}

	public StateTransition() {
	}
}
