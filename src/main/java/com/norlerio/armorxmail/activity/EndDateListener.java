/*
 * Date picker callback for the event end. It stores the chosen day on the edit activity and shows
 * it in a long localized form with the weekday. It records a yyyy-MM-dd string in static endDay,
 * then calls adjustDateTime with "end".
 */
package com.norlerio.armorxmail.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class EndDateListener implements DatePickerDialog.OnDateSetListener {
    private CalendarEventEditActivity owner;

    EndDateListener(CalendarEventEditActivity owner) {
        this.owner = owner;
    }

    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months are zero-based, hence the +1; year Y, month index 2, day 5 gives
        // Y-3-5, which the parse and format below turn into Y-03-05.
        String day = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
        // 顯示格式化
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat f = new SimpleDateFormat("yyyy年MM月dd日 EEE");
        try {
            // The parsed date is midnight of that day, so any time of day held in endDateTime is
            // replaced; a parse failure only prints a stack trace and leaves all fields unchanged.
            Date date = format.parse(day);
            owner.endDateTime = date;
            String displayDate = f.format(date);
            owner.endDateView.setText(displayDate);
            CalendarEventEditActivity.endDay = format.format(date);
            owner.adjustDateTime("end");
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
