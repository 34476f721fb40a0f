// Stand-in for the haibin CalendarView library (com.haibin.calendarview.Calendar): only the members the app calls.
// One day of the calendar widget: its date, its lunar date (getLunarCalendar(): lunar year/month/day with the lunar
// text, festival and solar term), its scheme mark and whether it is today / in the month shown. CalendarView fills it.
package com.haibin.calendarview;

public class Calendar {
    private int year;
    private int month;
    private int day;
    private String scheme;
    private int schemeColor;
    boolean currentDay;
    boolean currentMonth;
    String lunar = "";
    String traditionFestival = "";
    String solarTerm = "";
    Calendar lunarCalendar;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public int getSchemeColor() {
        return schemeColor;
    }

    public void setSchemeColor(int schemeColor) {
        this.schemeColor = schemeColor;
    }

    public boolean hasScheme() {
        return scheme != null && scheme.length() > 0;
    }

    public Calendar getLunarCalendar() {
        return lunarCalendar;
    }

    public String getLunar() {
        return lunar;
    }

    public String getTraditionFestival() {
        return traditionFestival;
    }

    public String getSolarTerm() {
        return solarTerm;
    }

    public boolean isCurrentDay() {
        return currentDay;
    }

    public boolean isCurrentMonth() {
        return currentMonth;
    }

    /** Midnight of this day in the device's time zone. */
    public long getTimeInMillis() {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, day);
        return date.getTimeInMillis();
    }

    /** yyyyMMdd: the key of this day in CalendarView.setSchemeDate. */
    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "%04d%02d%02d", year, month, day);
    }
}
