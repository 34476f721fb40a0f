/*
 * Date-picker callback for the event editor. It turns the picked day into a Date and shows it
 * formatted. It also stores it in startDateTime and in the static startDay text, then asks the
 * activity to adjust its times with "start".
 */
package com.norlerio.armorxmail.activity;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class CalendarDateSetListener implements DatePickerDialog.OnDateSetListener {
    final CalendarEventEditActivity activity;

    CalendarDateSetListener(final CalendarEventEditActivity activity) {
        this.activity = activity;
    }

    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // The picker's month is zero-based, hence the +1. Fields are not padded, as in "Y-1-5",
        // but SimpleDateFormat still parses them against yyyy-MM-dd because it accepts fewer
        // digits when parsing.
        String date_selected = String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth);
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Both formatters use the default locale and time zone, so the weekday name from EEE
        // follows the device language.
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy年MM月dd日 EEE");

        try {
            Date dayObj = dayFormat.parse(date_selected);
            // The parsed Date is midnight of the picked day, so startDateTime loses any time of
            // day it held before.
            activity.startDateTime = dayObj;

            String displayDate = displayFormat.format(dayObj);
            activity.startDateView.setText(displayDate);
            // startDay is stored zero-padded ("yyyy-MM-dd"), as adjustDateTime compares it with endDay as text.
            CalendarEventEditActivity.startDay = dayFormat.format(dayObj);
            activity.adjustDateTime("start");
        } catch (ParseException pe) {
            pe.printStackTrace();
        }
    }
}
