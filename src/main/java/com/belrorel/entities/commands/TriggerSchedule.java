package com.belrorel.entities.commands;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerSchedule extends TriggerRange{



	/**
	 * The schedule settings are kept in scheduleData under the KEY_* keys.
	 */
	
	private static final long serialVersionUID = 1L;
	HashMap<String, Object> scheduleData;
	
	
	/*************************
	 * CRUD
	 ************************/

	public HashMap<String, Object> getScheduleData() {
		return scheduleData;
	}

	public void setScheduleData(HashMap<String, Object> _scheduleData) {
		this.scheduleData = _scheduleData;
	}

	public TriggerSchedule() {
	}

	public TriggerSchedule(String onEnterAction, String onExitAction) {
		super(onEnterAction, onExitAction);
	}

	public boolean checkIfHasChanges(TriggerData data) {
		if (!(data instanceof TriggerSchedule))
			return true;
		TriggerSchedule triScedule = (TriggerSchedule) data;
		if (scheduleData == null && triScedule.getScheduleData() == null) {
			return super.checkIfHasChanges(data);
		}
		if (scheduleData == null || triScedule.getScheduleData() == null) {
			return true;
		}

		return super.checkIfHasChanges(data)
				|| !scheduleData.equals(triScedule.getScheduleData());
	}

	/********************************************
	 * class keys and constants
	 *******************************************/
	public final static String KEY_START_TIME = "startTime"; // a long representing milliseconds
	public final static String KEY_END_TIME = "endTime"; // a long representing milliseconds
	public final static String KEY_INTERVAL_UNIT_COUNT = "intervalUnitCount"; // float
	public final static String KEY_INTERVAL_TYPE = "intervalType"; // string
	public final static String KEY_DAYS_OF_WEEK = "daysOFWeek"; // array 1-7. . 1- sunday 2-monday 7-saturday
	public final static String KEY_DAYS_OF_MONTH = "daysOFMonth"; // array 1-31
	public final static String KEY_LAST_DAY_OF_MONTH = "lastDayOfMonth"; // boolean
	public final static String KEY_RANGE = "range";
	public final static String KEY_TTL = "ttl";
	public final static String KEY_WAIT_FOR_IDLE = "waitForIdle";
	
	public @JsonIgnore Date getStartTime(){
		Object date = scheduleData.get(KEY_START_TIME);
		
		if (date instanceof Long) {
			Long value = (Long) scheduleData.get(KEY_START_TIME);
			return new Date(value.longValue());
		} else {
			return (Date) date;
		}
	}
	public @JsonIgnore Date getEndTime(){
		// if no end time is set, it is put 2000 years ahead so it won't be out of range
		if (isOnce()) {
			// the end limit for once is the start time + range (optional) OR ttl.
			long startTimeMilleiseconds = getStartTime().getTime();
			long rangeEndMilliseconds = getRange();
			rangeEndMilliseconds = (rangeEndMilliseconds > 0) ? (rangeEndMilliseconds) : (getTTL());
			return new Date(startTimeMilleiseconds + rangeEndMilliseconds);
		} else {
			Object date = scheduleData.get(KEY_END_TIME);
			if (date == null) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.YEAR, 2000);
				return calendar.getTime();
			} else {
				if (date instanceof Long) {
					Long value = (Long) scheduleData.get(KEY_END_TIME);
					return new Date(value.longValue());
				} else {
					return (Date) date;
				}
			}
		}
	}

	public @JsonIgnore String getIntervalType() {
		return (String) scheduleData.get(KEY_INTERVAL_TYPE);
	}

	public @JsonIgnore float getIntervalUnitCount() {
		Object val = scheduleData.get(KEY_INTERVAL_UNIT_COUNT);
		if (val == null) {
			return 0;
		}
		if (val instanceof Double) {
			return ((Double) val).floatValue();
		}
		if (val instanceof Integer) {
			return ((Integer) val).floatValue();
		}
		return (float) val;

	}

	public @JsonIgnore int[] getDaysOfWeek() {
		if (scheduleData.get(KEY_DAYS_OF_WEEK) instanceof int[]) {
			return (int[]) scheduleData.get(KEY_DAYS_OF_WEEK);
		} else {
			ArrayList<Integer> arrList = (ArrayList<Integer>) scheduleData.get(KEY_DAYS_OF_WEEK);
			int[] intDaysOfWeek = new int[arrList.size()];
			for (int i = 0; i < arrList.size(); i++) {
				intDaysOfWeek[i] = arrList.get(i);
			}
			return intDaysOfWeek;
		}
	}

	public @JsonIgnore int[] getDaysOfMonth() {
		if (scheduleData.get(KEY_DAYS_OF_MONTH) instanceof int[]) {
			return (int[]) scheduleData.get(KEY_DAYS_OF_MONTH);
		} else {
			ArrayList<Integer> arrList = (ArrayList<Integer>) scheduleData.get(KEY_DAYS_OF_MONTH);
			int[] intDaysOfMonth = new int[arrList.size()];
			for (int i = 0; i < arrList.size(); i++) {
				intDaysOfMonth[i] = arrList.get(i);
			}
			return intDaysOfMonth;
		}
	}

	public @JsonIgnore int getRange() {
		Object range = scheduleData.get(KEY_RANGE);
		if (range == null) {
			return 0;
		}
		return (int) range;
	}
	
	public @JsonIgnore long getTTL() {
		Object ttl = scheduleData.get(KEY_TTL);
		if (ttl == null) {
			return 0;
		}
		if (ttl instanceof Integer) {
			/** converts to Long and prevents an exception **/
			return (int) ttl;
		} else if (ttl instanceof Double) {
			/** converts to Long and prevents an exception **/
			return ((Double) ttl).longValue();
		} 

		
		return (long) ttl;
	}
	
	@JsonIgnore
	boolean isLastDayOfMonthSelected() {
		if (!scheduleData.containsKey(KEY_LAST_DAY_OF_MONTH)) {
			return false;
		}
		return (boolean) scheduleData.get(KEY_LAST_DAY_OF_MONTH);
	}

	public final static String AFTER = "AFTER";
	public final static String BEFORE = "BEFORE";
	public final static String INTERVAL_TYPE_MINUTE = "minute";
	public final static String INTERVAL_TYPE_HOUR = "hour";
	public final static String INTERVAL_TYPE_DAY = "day";
	public final static String INTERVAL_TYPE_WEEK = "week";
	public final static String INTERVAL_TYPE_ONCE = "once";
	public final static String INTERVAL_TYPE_DAY_OF_WEEK = "day_of_week";
	public final static String INTERVAL_TYPE_DAYS_OF_MONTH = "days_of_month";
	public @JsonIgnore boolean isInterval(String intervalType) {
		return StringUtils.equalsIgnoreCase(intervalType, getIntervalType());
	}

	/**
	 * Calculates the duration of the current interval. Minute/Hour/Day/Week interval
	 * types are same-sized and multiplied by the interval unit count.
	 * 
	 * @return Interval in milliseconds.
	 */
	public @JsonIgnore long getIntervalMili() {
		String type = getIntervalType();
		long oneIntervalMill = 0;
		if (isOnce()) {
			oneIntervalMill = 0;
		} else if (StringUtils.equalsIgnoreCase(type, INTERVAL_TYPE_MINUTE)) {
			oneIntervalMill = 60000;
		} else if (StringUtils.equalsIgnoreCase(type, INTERVAL_TYPE_HOUR)) {
			oneIntervalMill = 3600000;
		} else if (StringUtils.equalsIgnoreCase(type, INTERVAL_TYPE_DAY)) {
			oneIntervalMill = 86400000;
		} else if (StringUtils.equalsIgnoreCase(type, INTERVAL_TYPE_WEEK)) {
			oneIntervalMill = 604800000;
		}

		long intervalMill = (long) ((double) oneIntervalMill * getIntervalUnitCount());

		return intervalMill;
	}
	public @JsonIgnore boolean isRangeSchedule(){
		int range = getRange();
		return range > 0 ? true : false;
	}

	/**
	 * @param baseTime
	 *            The base start time of the iteration.
	 * @return The calculated start time of the next iteration. Doesn't do
	 *         any validation checks.
	 */
	public @JsonIgnore long calcNextSupposedIterTime(Date baseTime) {
		return calcNextOrPrev(baseTime, AFTER);
	}

	public @JsonIgnore long calcLastSupposedIterTime(Date baseTime) {
		return calcNextOrPrev(baseTime, BEFORE);
	}
	
	
	public @JsonIgnore boolean isDayOfInterval() {
		return isInterval(INTERVAL_TYPE_DAY_OF_WEEK) || isInterval(INTERVAL_TYPE_DAYS_OF_MONTH);
	}
	/**
	 * Calculates the time of the previous or next iteration relative to the base time.

	 * @param baseTime The base start time of the iteration.
	 * @param nextOrPrev BEFORE returns the time of the previous iteration, otherwise the time of the next iteration.
	 * @return The calculated iteration start time. Doesn't do any validation checks.
	 */
	private @JsonIgnore long calcNextOrPrev(Date baseTime, String nextOrPrev) {
		
		boolean returnPrevious = StringUtils.equalsIgnoreCase(nextOrPrev, BEFORE);

		Date startTime = getStartTime();
		Calendar originCalendar = Calendar.getInstance();
		originCalendar.setTime(startTime);
		
		// day-of-week and day-of-month intervals have their own calculation
		if (isDayOfInterval()) {
			return calcNextOrPrevOfDaysOfInterval(baseTime, nextOrPrev, returnPrevious, originCalendar);
		}
		

		
		long iterationMill;

		if (isOnce()) {
			iterationMill = startTime.getTime();
		} else {
			long timeFromOriginalStart = baseTime.getTime() - startTime.getTime();

			// number of whole intervals since the original start time
			int iterationCount = (int) ((double) timeFromOriginalStart / getIntervalMili());  
			iterationMill = startTime.getTime() + (iterationCount * getIntervalMili());

			log.debug("     timeFromOriginalStart: " + timeFromOriginalStart + 
					"\n     iterationsCount: " + iterationCount);
		}
		
		if (!returnPrevious) {
			iterationMill += getIntervalMili();
		}
		
		
		return iterationMill;
	}

	/**
	 * In case the interval is set to every day X of the week (or, every day X of the month), 
	 * we will do a specialized check here instead of modifying the calculation used for 
	 * other intervals. 
	 * 
	 * @param baseTime The time from which the iteration is searched.
	 * @param nextOrPrev The search direction, used for logging.
	 * @param returnPrevious if true, returns the time of the previous iteration. if false, returns the time of the next iteration
	 * @param originalCalendar The schedule's original starttime
	 */
	public long calcNextOrPrevOfDaysOfInterval(Date baseTime, String nextOrPrev, boolean returnPrevious, Calendar originalCalendar){
		
		// Day of the week is a // 1 = Sunday, 2 = Monday, etc. 
		Calendar baseCalendar = Calendar.getInstance();
		baseCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
		baseCalendar.setTime(baseTime);
		
		boolean isDayOfWeek = isInterval(INTERVAL_TYPE_DAY_OF_WEEK);
		
		// get basedate as calendar and retrieve needed day-of-month / day-of-week
		int intBaseDay;
		int[] compareArray;
		int daysCount;
		if (isDayOfWeek) {
			intBaseDay = baseCalendar.get(Calendar.DAY_OF_WEEK);
			compareArray = getDaysOfWeek();
			daysCount = 7;
		} else {
			intBaseDay = baseCalendar.get(Calendar.DAY_OF_MONTH);
			compareArray = getDaysOfMonth();
			daysCount = 31;
		}
		

		
		boolean[] intDaysSelected = new boolean[daysCount];
		for (int intSelectedDay: compareArray) {
			intDaysSelected[intSelectedDay - 1] = true;
		}
		
		/** add the last day of the month if needed*/
		if (!isDayOfWeek && isLastDayOfMonthSelected()) {
			int maximum = baseCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
			log.debug("lastDayOfMonthSelected: "+maximum);
			intDaysSelected[maximum - 1] = true;
		}
		
		
		// taking the base time, with the origin TIME (hour and minute and second)
		Calendar baseCalendarWithOriginHourMinuteSecond = Calendar.getInstance();
		baseCalendarWithOriginHourMinuteSecond.setFirstDayOfWeek(Calendar.SUNDAY);
		baseCalendarWithOriginHourMinuteSecond.setTime(baseCalendar.getTime());
		baseCalendarWithOriginHourMinuteSecond.set(Calendar.HOUR_OF_DAY, originalCalendar.get(Calendar.HOUR_OF_DAY));
		baseCalendarWithOriginHourMinuteSecond.set(Calendar.MINUTE, originalCalendar.get(Calendar.MINUTE));
		baseCalendarWithOriginHourMinuteSecond.set(Calendar.SECOND, originalCalendar.get(Calendar.SECOND));
		baseCalendarWithOriginHourMinuteSecond.set(Calendar.MILLISECOND, originalCalendar.get(Calendar.MILLISECOND));
		boolean baseWithDifferentHourMinuteBefore = baseCalendarWithOriginHourMinuteSecond.getTime().before(baseCalendar.getTime());
		DateFormat format = new SimpleDateFormat("MM-dd (E) HH:mm:ss");
		

		// 0 means no day was found yet
		
		int currentDay = 0;
		
		/** loop through either the day (day of month) or week (day of week) according to the action flag (prev/next) */
		if (returnPrevious) {
			for (int i = intBaseDay; i > 0 ; --i) {
				// the base day itself is taken only if the origin time of day has already passed
				boolean isAfter = (i == intBaseDay && !baseWithDifferentHourMinuteBefore);
				
				if (intDaysSelected[i - 1] && !isAfter) {
					currentDay = i;
					break;
				}
			}
			
			// nothing found: go back to the previous week/month
			if (currentDay == 0 ){
				for (int x = intDaysSelected.length; x > intBaseDay - 1; --x) {
					if (intDaysSelected[x-1]) {
						
						if (isDayOfWeek) {
							baseCalendar.add(Calendar.DAY_OF_MONTH, -7);
						} else {
							x = shiftMonthKeepingLastDay(baseCalendar, x, -1);
						}

						currentDay = x;
						break;
					}
				}
			}
		} else {
			// returnPrevious = false
			/** loop through either the day (day of month) or week (day of week) */
			for (int i = intBaseDay; i < (isDayOfWeek ? daysCount : baseCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) + 1 ; ++i) {
				// the base day itself is taken only if the origin time of day has not passed yet
				boolean isPassed = (i == intBaseDay && baseWithDifferentHourMinuteBefore);
				
				if (intDaysSelected[i - 1] && !isPassed) {
					currentDay = i;
					break;
				}
			}

			// nothing found: go forward to the next week/month
			if (currentDay == 0) {
				for (int x = 1; x < intDaysSelected.length + 1; ++x) {
					if (intDaysSelected[x-1]) {
						if (isDayOfWeek) {
							baseCalendar.add(Calendar.DATE, 7);
						}
						else {
							x = shiftMonthKeepingLastDay(baseCalendar, x, 1);
						}
						currentDay = x;
						break;
					}
				}
			}
		}
		
		// overdrive the original calendar day with current day
		if (isDayOfWeek) {
			baseCalendar.set(Calendar.DAY_OF_WEEK, currentDay);
		} else {
			baseCalendar.set(Calendar.DAY_OF_MONTH, currentDay);
		}
		
		// taking the base time, with the origin time - hour and minute and seconds
		baseCalendar.set(Calendar.HOUR_OF_DAY, originalCalendar.get(Calendar.HOUR_OF_DAY));
		baseCalendar.set(Calendar.MINUTE, originalCalendar.get(Calendar.MINUTE));
		baseCalendar.set(Calendar.SECOND, originalCalendar.get(Calendar.SECOND));
		baseCalendar.set(Calendar.MILLISECOND, originalCalendar.get(Calendar.MILLISECOND));
		
		log.debug(
			"     checking "+nextOrPrev+
			"\n     isbaseWithDifferentHourMinuteBefore:"+baseWithDifferentHourMinuteBefore+
			"\n     base: "+ format.format(baseTime)+
			"\n     baseWithDifferentHourMinute: "+format.format(baseCalendarWithOriginHourMinuteSecond.getTime())+
			"\n     found date: "+format.format(baseCalendar.getTime()));
		return baseCalendar.getTimeInMillis();
		
	}


	private int shiftMonthKeepingLastDay(Calendar calendar, int day, int months) {
		boolean isLastDay = isLastDayOfMonthSelected() && day == calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		calendar.add(Calendar.MONTH, months);
		return isLastDay ? calendar.getActualMaximum(Calendar.DAY_OF_MONTH) : day;
	}

	/**
	 * @return true for the fixed-length interval types minute, hour, day and week.
	 */

	public @JsonIgnore boolean isIntervalTypeFixed() {

		return (
			StringUtils.equalsIgnoreCase(getIntervalType(), INTERVAL_TYPE_MINUTE) ||
			StringUtils.equalsIgnoreCase(getIntervalType(), INTERVAL_TYPE_HOUR) ||
			StringUtils.equalsIgnoreCase(getIntervalType(), INTERVAL_TYPE_DAY) ||
			StringUtils.equalsIgnoreCase(getIntervalType(), INTERVAL_TYPE_WEEK));
	}

	public @JsonIgnore boolean isOnce() {
		return StringUtils.equalsIgnoreCase(getIntervalType(),
				INTERVAL_TYPE_ONCE);
	}
	
	public @JsonIgnore Date getEndTimeWithTTLOrRangeAdded(){
		// the range is added if it is set, otherwise the TTL
		Date endTime = getEndTime();
		long ttl = getTTL();
		int range = getRange();
		ttl = range > 0 ? 0: ttl;
		Date endTimeWithRangeOrTTL = isOnce() ? endTime : new Date(endTime.getTime() + ttl + range);
	    return endTimeWithRangeOrTTL;
	}
	public @JsonIgnore boolean isOnceRealEndPassed(){
		if (!isOnce()) {
			return false;
		}
	    Date endTimeWithRangeOrTTL = getEndTimeWithTTLOrRangeAdded();
	    // the end of the execution is before the current time
	    boolean endIsBefore = endTimeWithRangeOrTTL.before(new Date());
		return endIsBefore;
	}
	public @JsonIgnore boolean isWaitForIdle() {
		return getScheduleData().containsKey(KEY_WAIT_FOR_IDLE) &&
				(boolean)getScheduleData().get(KEY_WAIT_FOR_IDLE);
	}

	static Logger log = LoggerFactory.getLogger(TriggerSchedule.class);
	
}
