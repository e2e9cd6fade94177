/*
 * Carries an app-usage request as a start and end date string. The no-arg constructor and
 * genMockData both fill these with the range from one month ago through today, in yyyyMMdd form,
 * using the default time zone. createDesc and getPermission report a readable description and the
 * TELEMETRY permission.
 */
package com.belrorel.entities.commands;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandGetAppUsageAtDateRange extends CommandData {

    private static final long serialVersionUID = 4487128077387613363L;

    /**
     * Neither the two-argument constructor nor the setters check these values, so they hold
     * whatever text is passed.
     */
    String start;
    String end;

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public CommandGetAppUsageAtDateRange() {
        Date current = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(current);
        // Calendar clamps to the end of the shorter month, so March 31 becomes February 28 or 29.
        cal.add(Calendar.MONTH, -1);
        Date lastMonth = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        this.start = sdf.format(lastMonth);
        this.end = sdf.format(current);
    }

    public CommandGetAppUsageAtDateRange(String start, String end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public CommandData genMockData() {
        Date current = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(current);
        cal.add(Calendar.MONTH, -1);
        Date lastMonth = cal.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Returns a new instance and leaves this one's fields unchanged.
        return new CommandGetAppUsageAtDateRange(sdf.format(lastMonth), sdf.format(current));
    }

    @Override
    public String createDesc() {

        return String.format(Locale.US, "Get app usage between %1$s to %2$s", start, end);
    }

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.TELEMETRY;
    }

}
