/*
 * Time picker callback for the event end. It writes the hour and minute into the shared calendar,
 * copies that instant into endDateTime, shows the time as HH:mm and calls adjustDateTime with
 * "end".
 */
package com.norlerio.armorxmail.activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

class EndTimeListener implements TimePickerDialog.OnTimeSetListener {
    private Calendar calendar;
    private CalendarEventEditActivity owner;

    EndTimeListener(CalendarEventEditActivity owner, Calendar calendar) {
        this.owner = owner;
        this.calendar = calendar;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
        // Zero padding turns hour 9, minute 5 into 09:05, the same string stored in static
        // endTime.
        String time = String.format("%02d:%02d", hour, minutes);
        this.calendar.set(Calendar.HOUR_OF_DAY, hour);
        this.calendar.set(Calendar.MINUTE, minutes);
        owner.endDateTime = this.calendar.getTime();

        owner.endTimeView.setText(time);
        CalendarEventEditActivity.endTime = time;
        owner.adjustDateTime("end");
    }
}
