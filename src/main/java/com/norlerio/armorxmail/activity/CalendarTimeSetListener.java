/*
 * Time-picker callback for the event editor. It writes the picked hour and minute into the given
 * Calendar and stores the result as startDateTime. It also shows and stores the zero-padded
 * "HH:mm" text, then asks the activity to adjust its times with "start".
 */
package com.norlerio.armorxmail.activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

class CalendarTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    final CalendarEventEditActivity activity;
    /**
     * The Calendar is changed in place and keeps the day it already had, so only the time of
     * startDateTime changes.
     */
    final Calendar calendar;

    CalendarTimeSetListener(final CalendarEventEditActivity owner, final Calendar calendar) {
        this.activity = owner;
        this.calendar = calendar;
    }

    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Padding makes, for example, hour 9 and minute 5 become "09:05".
        String time_selected = String.format("%02d:%02d", hourOfDay, minute);

        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);

        activity.startDateTime = calendar.getTime();
        activity.startTimeView.setText(time_selected);
        CalendarEventEditActivity.startTime = time_selected;
        activity.adjustDateTime("start");
    }
}
