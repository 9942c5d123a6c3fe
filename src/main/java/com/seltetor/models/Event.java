/*
 * Holds one event's display data and builds the text shown for it. getDiscountContent joins the
 * description with a bulleted list of the event's dates and times. getDiscountDate turns the raw
 * start and end timestamps into one label, swapping in a localized "today" word and collapsing
 * equal ends. getDiscountTimes joins the stored time strings, and EventDate instances parse their
 * own timestamps into Date objects for the list.
 */
package com.seltetor.models;

import android.content.Context;

import com.seltetor.R;
import com.seltetor.fragments.MainActivity;
import com.seltetor.sdk.BaseVO;
import com.seltetor.utils.DateUtils;
import com.seltetor.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class Event extends BaseVO {

    private static final long serialVersionUID = 1L;

    private String Name;
    private String Description;
    private String StartDate;
    private String EndDate;
    private boolean HideEndDate;
    private String Website;
    private String WebsiteLabel;
    private boolean UseInternalWebBrowser;
    private String StartTime;
    private String EndTime;
    private List<EventDate> EventDates;

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getDiscountContent(Context context) {
        String text = "";

        // A null or empty list falls to the else branch, which returns Description as is, possibly
        // null. Otherwise the text begins with the description, when it is not empty, followed by
        // a blank line.
        if (getFutureEventDates() != null && getFutureEventDates().size() > 0) {

            if (!StringUtils.isEmpty(Description))
                text = text + Description + "\n\n";

            text = text + context.getString(R.string.upcoming_dates) + "\n";

            for (EventDate eventDate : getFutureEventDates()) {
                // Each date becomes a line that starts with a bullet character and the day,
                // formatted through the two-argument DateUtils overload, which takes a Date rather
                // than a string.
                text = text + "\u2022 " + DateUtils.getDateString(eventDate.getStartDate(), "EEE, MMM dd, yyyy");

                // The calendar uses the default time zone, so the hour and minute tested below are
                // read in local time.
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(eventDate.getStartDate());

                // A time is appended unless the date starts exactly at midnight (a date with no
                // time); 00:30 shows its time.
                if (calendar.get(Calendar.HOUR_OF_DAY) > 0 || calendar.get(Calendar.MINUTE) > 0) {
                    text = text + ": " + DateUtils.getDateString(eventDate.getStartDate(), "h:mm a");
                }

                text = text + "\n";
            }

        } else {
            return Description;
        }

        return text;
    }

    public void setDiscountContent(String content) {
        this.Description = content;
    }

    public String getEndDate() {
        // Returns the part before the first "T" without formatting. EndDate must be non-null and
        // contain a "T"; otherwise indexOf gives -1 and substring throws.
        return EndDate.substring(0, EndDate.indexOf("T"));
    }

    public String getEndDate(String desiredFormat) {
        String endDate = EndDate.substring(0, EndDate.indexOf("T"));
        endDate = DateUtils.getDateString(endDate, "yyyy-MM-dd", desiredFormat);

        return (endDate);
    }

    public void setEndDate(String endDate) {
        this.EndDate = endDate;
    }

    public String getStartDate() {
        return StartDate.substring(0, StartDate.indexOf("T"));
    }

    public String getStartDate(String desiredFormat) {
        String startDate = StartDate.substring(0, StartDate.indexOf("T"));
        startDate = DateUtils.getDateString(startDate, "yyyy-MM-dd", desiredFormat);

        return (startDate);
    }

    public void setStartDate(String startDate) {
        this.StartDate = startDate;
    }

    /**
     * Both ends are formatted with desiredFormat and compared as text with today's date formatted
     * the same way. The test is therefore only as precise as desiredFormat: a format without a
     * year matches the same day in any year.
     */
    public String getDiscountDate(String desiredFormat) {

        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd");

        String startDate = StartDate.substring(0, StartDate.indexOf("T"));
        startDate = DateUtils.getDateString(startDate, "yyyy-MM-dd", desiredFormat);

        String endDate = EndDate.substring(0, EndDate.indexOf("T"));
        endDate = DateUtils.getDateString(endDate, "yyyy-MM-dd", desiredFormat);

        // Today is formatted in the default time zone, then passed through the same conversion as
        // the two ends so that the strings can be compared.
        String todayDateString = sourceFormat.format(new Date());
        todayDateString = DateUtils.getDateString(todayDateString, "yyyy-MM-dd", desiredFormat);

        if (startDate.equals(todayDateString)) {
            // Reads resources through the static MainActivity instance rather than a passed
            // Context, so that instance must be set before this is called.
            startDate = MainActivity.mainActivityInstance.getResources().getString(R.string.today);
        }

        if (endDate.equals(todayDateString)) {
            endDate = MainActivity.mainActivityInstance.getResources().getString(R.string.today);
        }

        // The check runs after the "today" swap. When both ends are today, both become the same
        // word and it is returned once. A hidden end date leaves just the start.
        if (getHideEndDate() || startDate.equals(endDate)) {
            return startDate;
        } else {
            return (startDate + " - " + endDate);
        }
    }

    public String getWebsite() {
        return Website;
    }

    public void setWebsite(String website) {
        this.Website = website;
    }

    public String getWebsiteLabel() {
        return WebsiteLabel;
    }

    public void setWebsiteLabel(String websiteLabel) {
        this.WebsiteLabel = websiteLabel;
    }

    public boolean useInternalWebBrowser() {
        return UseInternalWebBrowser;
    }

    public void setUseInternalWebBrowser(boolean useInternalWebBrowser) {
        this.UseInternalWebBrowser = useInternalWebBrowser;
    }

    public boolean getHideEndDate() {
        return HideEndDate;
    }

    public void setHideEndDate(boolean hideEndDate) {
        this.HideEndDate = hideEndDate;
    }

    /**
     * Returns the stored list as given, whatever its dates; nothing here drops past entries.
     */
    public List<EventDate> getFutureEventDates() {
        return EventDates;
    }

    public void setEventDates(List<EventDate> eventDates) {
        this.EventDates = eventDates;
    }

    public String getStartTime() {
        return StartTime;
    }

    public void setStartTime(String startTime) {
        this.StartTime = startTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        this.EndTime = endTime;
    }

    public String getDiscountTimes() {
        // An end time with no start time yields an empty string. Otherwise the result is the start
        // alone or "start - end".
        if (StartTime == null || StartTime.length() == 0)
            return "";

        if (EndTime == null || EndTime.length() == 0) {
            return StartTime;
        } else {
            return StartTime + " - " +EndTime;
        }
    }

    /**
     * As a non-static inner class, each EventDate holds a reference to an enclosing Event and
     * cannot be created without one.
     */
    public class EventDate extends BaseVO {

        private int LocalEventId;
        private String StartDate;
        private String EndDate;

        public int getLocalEventId() {
            return LocalEventId;
        }

        public void setLocalEventId(int localEventId) {
            this.LocalEventId = localEventId;
        }

        public Date getStartDate() {
            // The stored string must match this pattern, with a literal T between date and time.
            // It is parsed on each call, not cached.
            return DateUtils.getDateFromString(StartDate, "yyyy-MM-dd'T'HH:mm:ss");
        }

        public void setStartDate(String startDate) {
            this.StartDate = startDate;
        }

        public Date getEndDate() {
            return DateUtils.getDateFromString(EndDate, "yyyy-MM-dd'T'HH:mm:ss");
        }

        public void setEndDate(String endDate) {
            this.EndDate = endDate;
        }
    }

}
