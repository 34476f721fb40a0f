// Stand-in for the haibin CalendarView library (com.haibin.calendarview.CalendarView): only the members the app calls.
// Holds the app's MonthView and WeekView subclasses (made from their classes, as the library does), shows the month
// (expand) or the selected day's week (shrink), moves a month or a week on scrollToNext/scrollToPre, and builds each
// shown day's Calendar: lunar date through the app's LunarCalendar, traditional festival, solar term (the usual
// year * 0.2422 + C formula), scheme mark from setSchemeDate, today / this month. Reports taps and month changes.
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norlerio.armorxmail.helper.LunarCalendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This stub has no swipe paging: months and weeks change only through scrollToNext, scrollToPre or
 * a tap on a day, and every week starts on Sunday. The library instead pages its month and week
 * views by swiping and lets the layout choose the first day of the week.
 */
public class CalendarView extends FrameLayout {

    public interface OnCalendarSelectListener {
        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private static final String SOLAR_TERMS = "小寒大寒立春雨水驚蟄春分清明穀雨立夏小滿芒種夏至小暑大暑立秋處暑白露秋分寒露霜降立冬小雪大雪冬至";
    private static final double[] TERM_C_1900 = {6.11, 20.84, 4.6295, 19.4599, 6.3826, 21.4155, 5.59, 20.888, 6.318, 21.86,
            6.5, 22.2, 7.928, 23.65, 8.35, 23.95, 8.44, 23.822, 9.098, 24.218, 8.218, 23.08, 7.9, 22.6};
    private static final double[] TERM_C_2000 = {5.4055, 20.12, 3.87, 18.73, 5.63, 20.646, 4.81, 20.1, 5.52, 21.04,
            5.678, 21.37, 7.108, 22.83, 7.5, 23.13, 7.646, 23.042, 8.318, 23.438, 7.438, 22.36, 7.18, 21.94};

    private MonthView monthView;
    private WeekView weekView;
    private boolean expand = true;
    private int year;
    private int month;
    private java.util.Calendar selectedDay = today();
    Calendar selectedCalendar;
    private Map<String, Calendar> schemes = new HashMap<>();
    private OnCalendarSelectListener selectListener;
    private OnMonthChangeListener monthListener;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        year = selectedDay.get(java.util.Calendar.YEAR);
        month = selectedDay.get(java.util.Calendar.MONTH) + 1;
        selectedCalendar = dayOf(selectedDay);
    }

    public void setMonthView(Class<?> cls) {
        monthView = (MonthView) create(cls);
        monthView.setVisibility(expand ? VISIBLE : GONE);
        refresh();
    }

    public void setWeekView(Class<?> cls) {
        weekView = (WeekView) create(cls);
        weekView.setVisibility(expand ? GONE : VISIBLE);
        refresh();
    }

    private BaseView create(Class<?> cls) {
        try {
            BaseView view = (BaseView) cls.getConstructor(Context.class).newInstance(getContext());
            view.calendarView = this;
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return view;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(cls.getName(), e);
        }
    }

    /** The listener hears the current selection at once, then every later one. */
    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
        listener.onCalendarSelect(selectedCalendar, false);
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthListener = listener;
    }

    /** Marks days: the key of each entry is its Calendar's toString() (yyyyMMdd). */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        schemes = schemeDates;
        selectedCalendar = dayOf(selectedDay);
        refresh();
    }

    public boolean isExpand() {
        return expand;
    }

    /** Shows the month view. */
    public void expand() {
        expand = true;
        monthView.setVisibility(VISIBLE);
        weekView.setVisibility(GONE);
    }

    /** Shows the week view of the selected day. */
    public void shrink() {
        expand = false;
        monthView.setVisibility(GONE);
        weekView.setVisibility(VISIBLE);
    }

    public void scrollToNext() {
        scroll(1);
    }

    public void scrollToPre() {
        scroll(-1);
    }

    /** A month on (today if it lies in that month, else the 1st), or a week on in the week view. */
    private void scroll(int step) {
        java.util.Calendar day = (java.util.Calendar) selectedDay.clone();
        if (expand) {
            day.set(year, month - 1 + step, 1);
            java.util.Calendar today = today();
            if (today.get(java.util.Calendar.YEAR) == day.get(java.util.Calendar.YEAR)
                    && today.get(java.util.Calendar.MONTH) == day.get(java.util.Calendar.MONTH)) {
                day = today;
            }
        } else {
            day.add(java.util.Calendar.DATE, 7 * step);
        }
        select(day, false);
    }

    void onDayClick(Calendar calendar) {
        java.util.Calendar day = today();
        day.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
        select(day, true);
    }

    private void select(java.util.Calendar day, boolean isClick) {
        boolean monthChanged = day.get(java.util.Calendar.YEAR) != year || day.get(java.util.Calendar.MONTH) + 1 != month;
        selectedDay = day;
        year = day.get(java.util.Calendar.YEAR);
        month = day.get(java.util.Calendar.MONTH) + 1;
        selectedCalendar = dayOf(day);
        refresh();
        if (monthChanged && monthListener != null) {
            monthListener.onMonthChange(year, month);
        }
        if (selectListener != null) {
            selectListener.onCalendarSelect(selectedCalendar, isClick);
        }
    }

    /** The month view shows six weeks from the Sunday on or before the 1st; the week view the selected day's week. */
    private void refresh() {
        java.util.Calendar first = today();
        first.set(year, month - 1, 1);
        first.add(java.util.Calendar.DATE, 1 - first.get(java.util.Calendar.DAY_OF_WEEK));
        java.util.Calendar sunday = (java.util.Calendar) selectedDay.clone();
        sunday.add(java.util.Calendar.DATE, 1 - sunday.get(java.util.Calendar.DAY_OF_WEEK));
        if (monthView != null) {
            monthView.items = days(first, 42);
            monthView.invalidate();
        }
        if (weekView != null) {
            weekView.items = days(sunday, 7);
            weekView.invalidate();
        }
    }

    private List<Calendar> days(java.util.Calendar from, int count) {
        List<Calendar> days = new ArrayList<>();
        java.util.Calendar day = (java.util.Calendar) from.clone();
        for (int i = 0; i < count; i++) {
            days.add(dayOf(day));
            day.add(java.util.Calendar.DATE, 1);
        }
        return days;
    }

    private static java.util.Calendar today() {
        java.util.Calendar now = java.util.Calendar.getInstance();
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.clear();
        today.set(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DATE));
        return today;
    }

    private Calendar dayOf(java.util.Calendar date) {
        Calendar day = new Calendar();
        day.setYear(date.get(java.util.Calendar.YEAR));
        day.setMonth(date.get(java.util.Calendar.MONTH) + 1);
        day.setDay(date.get(java.util.Calendar.DATE));
        day.currentMonth = day.getYear() == year && day.getMonth() == month;
        day.currentDay = date.equals(today());

        LunarCalendar lunar = new LunarCalendar();
        lunar.setSolarDate(day.getYear(), day.getMonth(), day.getDay(), false);
        Calendar lunarDay = new Calendar();
        lunarDay.setYear(lunar.getLunarYear());
        lunarDay.setMonth(lunar.getLunarMonth());
        lunarDay.setDay(lunar.getLunarDay());
        lunarDay.lunar = lunar.getLunarDay() == 1 ? lunar.getMonthName() : lunar.getDayName();
        lunarDay.traditionFestival = festival(lunar, date);
        lunarDay.solarTerm = solarTerm(day.getYear(), day.getMonth(), day.getDay());
        day.lunar = lunarDay.lunar;
        day.traditionFestival = lunarDay.traditionFestival;
        day.solarTerm = lunarDay.solarTerm;
        day.lunarCalendar = lunarDay;

        Calendar mark = schemes.get(day.toString());
        if (mark != null) {
            day.setScheme(mark.getScheme());
            day.setSchemeColor(mark.getSchemeColor());
        }
        return day;
    }

    private static String festival(LunarCalendar lunar, java.util.Calendar date) {
        if (lunar.isLeapMonth()) {
            return "";
        }
        switch (lunar.getLunarMonth() * 100 + lunar.getLunarDay()) {
            case 101: return "春節";
            case 115: return "元宵";
            case 505: return "端午";
            case 707: return "七夕";
            case 815: return "中秋";
            case 909: return "重陽";
        }
        if (lunar.getLunarMonth() == 12) {
            java.util.Calendar next = (java.util.Calendar) date.clone();
            next.add(java.util.Calendar.DATE, 1);
            LunarCalendar nextLunar = new LunarCalendar();
            nextLunar.setSolarDate(next.get(java.util.Calendar.YEAR), next.get(java.util.Calendar.MONTH) + 1,
                    next.get(java.util.Calendar.DATE), false);
            if (nextLunar.getLunarMonth() == 1 && nextLunar.getLunarDay() == 1) {
                return "除夕";
            }
        }
        return "";
    }

    /** Each month holds two terms; a term of January/February counts the leap years before the year (y - 1). */
    private static String solarTerm(int year, int month, int day) {
        int y = year % 100;
        double[] c = year >= 2000 ? TERM_C_2000 : TERM_C_1900;
        for (int i = month * 2 - 2; i < month * 2; i++) {
            int leapYears = Math.floorDiv(i < 4 ? y - 1 : y, 4);
            if ((int) (y * 0.2422 + c[i]) - leapYears == day) {
                return SOLAR_TERMS.substring(i * 2, i * 2 + 2);
            }
        }
        return "";
    }
}
