/*
 * Lets the user create a calendar event or edit the one held in CalendarActivity.selectedEvent,
 * then sends it to the mail server. onCreate fills the form from that event, or from the
 * "select_date" extra for a new event, in which case loadDefaultCalendar picks a calendar. The
 * date and time pickers hand chosen values to listener objects built with this activity, and
 * adjustDateTime keeps start no later than end. The calendar button opens a popup list filled by
 * refreshCalendars, and onItemClick applies the choice. saveEvent reads the static calendarId,
 * startDay, startTime, endDay and endTime strings, posts the event on a worker thread, and closes
 * the screen when the server answers "OK".
 */
package com.norlerio.armorxmail.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.helper.AesCrypto;
import com.norlerio.armorxmail.helper.DividerItemDecoration;
import com.google.android.gms.maps.model.LatLng;
import com.schibstedspain.leku.LocationPickerActivity;

import app.mail.attachment.CalendarContactsAdapter;
import app.model.UserCalendar;
import app.network.ApiClient;
import app.network.ApiService;
import app.network.HttpServiceClient;
import app.network.SslConfigurator;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Acts as the click listener for the calendar list adapter and as the refresh listener for the
 * popup's swipe-to-refresh layout, so both callbacks land on this activity.
 */
public class CalendarEventEditActivity extends AppCompatActivity implements CalendarContactsAdapter.CalendarSelectionListener, SwipeRefreshLayout.OnRefreshListener {

    private String logTag = CalendarEventEditActivity.class.getSimpleName();

    private Context appContext;
    /**
     * Both keys are read once, when the activity object is built, and are passed to
     * AesCrypto.encrypt for every command string this screen sends.
     */
    private String cipherKey1 = MainActivity.readKey(MainActivity.CryptoKey1);
    private String cipherKey2 = MainActivity.readKey(MainActivity.CryptoKeys);

    /**
     * Supplies the stored username, password and server url that every request here needs.
     */
    public MainActivity.Prefs prefsStore = new MainActivity.Prefs();

    /**
     * Id of the chosen calendar. An empty string means none is chosen, and saveEvent refuses to
     * send in that case. Being static, the value outlives this activity instance.
     */
    public static String calendarId = "";

    /**
     * Day strings use the "yyyy-MM-dd" pattern and time strings use "HH:mm". All-day events use
     * "00:00" and "24:00" as times. These static strings, not the Date fields, are what saveEvent
     * sends and what adjustDateTime compares.
     */
    public static String startDay = "";
    public static String startTime = "";
    public static String endDay = "";
    public static String endTime = "";

    /**
     * Day passed in by the caller as "yyyy-MM-dd"; only used to seed a new event.
     */
    String selectDate = "";
    /**
     * Seed values for the picker dialogs, kept alongside the string fields; a new event sets both
     * to the selected day at midnight.
     */
    Date startDateTime = new Date();
    Date endDateTime = new Date();

    /**
     * Stays empty for a new event; for an edit it holds the event id, which goes into the
     * encrypted save command.
     */
    String eventId = "";

    Button calendarButton;

    EditText titleInput;
    EditText locationInput;
    EditText commentInput;
    TextView startDateView;
    TextView startTimeView;
    Switch allDaySwitch;
    TextView endDateView;
    TextView endTimeView;

    /**
     * The popup view and window are rebuilt each time showCalendarPicker runs; onItemClick
     * dismisses the current window.
     */
    View calendarPickerView;
    PopupWindow calendarPickerWindow;
    private CalendarContactsAdapter calendarAdapter;
    private SwipeRefreshLayout calendarRefreshLayout;
    private RecyclerView calendarRecyclerView;

    /**
     * Holds only writable calendars, those whose name is non-null and whose write flag is "1". The
     * adapter shares this list, so the position given to onItemClick indexes straight into it.
     */
    private List<UserCalendar> calendarList = new ArrayList<>();
    /**
     * Set to the first calendar in the server response, before the writable filter, so it may not
     * appear in calendarList.
     */
    private UserCalendar defaultCalendar;

    /**
     * dateType names the side the user just changed ("start" or "end"), and that side is moved to
     * match the other. Days are parsed and compared as dates; if either day string fails to parse,
     * such as an empty one, the day check is skipped. Times are compared as "HH:mm" strings, which
     * order correctly because they are zero-padded 24-hour values: with start "14:00" and end
     * "09:30" on the same day, "start" sets startTime to "09:30".
     */
    final void adjustDateTime(String dateType) {
        Date start, end;
        if (dateType.equals("start")) {
            try {
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy年MM月dd日 EEE");

                start = dayFormat.parse(startDay);
                end = dayFormat.parse(endDay);

                // Start day after end day: start takes the end day, and the view shows it in the
                // long display pattern.
                if (start.compareTo(end) > 0) {
                    startDay = endDay;
                    end = dayFormat.parse(startDay);
                    // The parsed day is at midnight, so from here the start time picker opens at
                    // 00:00 until a time is chosen again.
                    startDateTime = end;
                    startDateView.setText(DateFormat.format(end));
                    Toast.makeText(getApplicationContext(), "開始日期晚於結束日期, 已將開始日期設定與結束日期一致", Toast.LENGTH_LONG).show();
                }
            } catch (ParseException e) {
                // No day selected
            }

            // Times only matter when the event is not all-day and both ends fall on the same day;
            // across different days any times are valid.
            if (!allDaySwitch.isChecked()) {
                if (startDay.equals(endDay)) {
                    if (startTime.compareTo(endTime) > 0) {
                        startTime = endTime;
                        // startDateTime now refers to the same Date object as endDateTime.
                        startDateTime = endDateTime;
                        startTimeView.setText(startTime);
                        Toast.makeText(getApplicationContext(), "開始時間晚於結束時間, 已將開始時間設定與結束時間一致", Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (dateType.equals("end")) {
            // Mirror of the "start" branch: here the end side is clamped up to the start.
            try {
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy年MM月dd日 EEE");

                start = dayFormat.parse(startDay);
                end = dayFormat.parse(endDay);

                // End day before start day: end takes the start day and its view is refreshed.
                if (start.compareTo(end) > 0) {
                    endDay = startDay;
                    end = dayFormat.parse(endDay);
                    endDateTime = end;
                    endDateView.setText(DateFormat.format(end));
                    Toast.makeText(getApplicationContext(), "結束日期早於開始日期, 已將結束日期設定與開始日期一致", Toast.LENGTH_LONG).show();
                }
            } catch (ParseException e) {
                // No day selected
            }
            // Same-day timed events with the end before the start get the start time as their end
            // time, e.g. start "10:00", end "08:15" becomes end "10:00".
            if (!allDaySwitch.isChecked()) {
                if (startDay.equals(endDay)) {
                    if (startTime.compareTo(endTime) > 0) {
                        endTime = startTime;
                        endDateTime = startDateTime;
                        endTimeView.setText(endTime);
                        Toast.makeText(getApplicationContext(), "結束時間早於開始時間, 已將結束時間設定與開始時間一致", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Steps run in this order: hide the keyboard, check the title, check the calendar, build the
     * payload, then post it on a worker thread. Each failed check returns before the progress card
     * is shown or any request is made.
     */
    private void saveEvent() {
        // Hide keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }

        String title = titleInput.getText().toString();
        String locate = locationInput.getText().toString();
        String comment = commentInput.getText().toString();

        // An all-day event sends bare days such as "yyyy-MM-dd"; a timed event appends the "HH:mm"
        // time after a space.
        String startEvent = startDay;
        String endEvent = endDay;
        if (!allDaySwitch.isChecked()) {
            startEvent = startDay + " " + startTime;
            endEvent = endDay + " " + endTime;
        }

        // Check for a valid title
        if (title.length() <= 0) {
            // An empty title marks the field with an error and moves focus there instead of
            // sending.
            titleInput.setError(getString(R.string.error_field_required));
            titleInput.requestFocus();
            return;
        }

        // Check that a calendar is selected
        if (calendarId.length() <= 0) {
            // With no calendar chosen, a dialog asks the user to pick one; its confirm button only
            // closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            builder.setPositiveButton(this.getText(R.string.prompt_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setTitle(this.getText(R.string.prompt_title));
            builder.setMessage("請選擇行事曆");
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        // Event fields travel as a JSON object; event_allday is "1" or "0" following the switch.
        Map<String, String> paramWrap = new HashMap<>();
        paramWrap.put("event_title", title);
        paramWrap.put("calendar_id", calendarId);
        paramWrap.put("event_allday", allDaySwitch.isChecked() ? "1" : "0");
        paramWrap.put("event_start", startEvent);
        paramWrap.put("event_end", endEvent);
        paramWrap.put("event_locate", locate);
        paramWrap.put("event_prefs", comment);
        String rawData;
        String requestJson = new JSONObject(paramWrap).toString();

        // This local prefsStore hides the field of the same name; both read the same stored keys.
        MainActivity.Prefs prefsStore = new MainActivity.Prefs();
        String Username, Password;
        String Url = "";
        String serviceUrl = "";
        String encryptStr = "";
        HashMap<String, String> hashKeyValue = new HashMap<String, String>();
        Username = prefsStore.getString("username", "");
        Password = prefsStore.getString("password", "");
        Url = prefsStore.getString("url", "");
        // The progress card becomes visible here and is hidden again inside the UI-thread
        // callback.
        CardView progress = this.findViewById(R.id.canendar_edit_progressBar);
        progress.setVisibility(View.VISIBLE);
        try {
            // Command string: each field is followed by "[@@]" in the order command name,
            // username, password, calendarId, eventId, two empty fields and "android". It is
            // encrypted and sent as "AE", while the JSON goes as plain text under "SAVE_ICS_RAW".
            rawData = "calendarsaveevent";
            rawData = rawData + "[@@]";
            rawData = rawData + Username + "[@@]";
            rawData = rawData + Password + "[@@]";
            rawData = rawData + calendarId + "[@@]";
            rawData = rawData + eventId + "[@@]";
            rawData = rawData + "[@@]";
            rawData = rawData + "[@@]";
            rawData = rawData + "android[@@]";
            encryptStr = AesCrypto.encrypt(cipherKey1, cipherKey2, rawData);
            serviceUrl = Url + "/box_mobileapi";
            hashKeyValue.put("AE", encryptStr);
            hashKeyValue.put("SAVE_ICS_RAW", requestJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copied into locals that are never reassigned, because the anonymous Runnable may only
        // capture effectively final variables.
        String finalUrl = serviceUrl;
        HashMap<String, String> finalHashKeyValue = hashKeyValue;

        // A single-thread executor runs the blocking call; shutdown right after submit lets that
        // task finish and then releases the thread.
        ExecutorService service = Executors.newSingleThreadExecutor();
        Future<?> submittedTask = service.submit(new Runnable() {
            @Override
            public void run() {
                SslConfigurator.installCertificateChecks();
                HttpServiceClient sh = new HttpServiceClient();
                // makeServiceCall blocks on the worker thread; its result is handed to the UI
                // thread because views and finish must be used there.
                final String resultRaw = sh.makeServiceCall(finalUrl, finalHashKeyValue);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (resultRaw != null) {
                            // Check response code
                            try {
                                JSONObject jsonParentDecode = new JSONObject(resultRaw);
                                // Only a responseCODE of "OK" closes the screen. Any other code,
                                // or a body that is not JSON, leaves the form open so the user can
                                // retry.
                                String responseCode = jsonParentDecode.optString("responseCODE");
                                if (responseCode.equals("OK")) {
                                    Intent intent = new Intent();
                                    // The caller receives result code 3 with an empty intent, and
                                    // the slide animation is applied before finish.
                                    setResult(3, intent);
                                    overridePendingTransition(R.anim.slide_down, R.anim.slide_stay);
                                    finish();
                                }
                                progress.setVisibility(View.INVISIBLE);
                            } catch (JSONException e) {
                                progress.setVisibility(View.INVISIBLE);
                            }
                        }
                        // Reached in every path, including a null result, so the progress card
                        // never stays on screen.
                        progress.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
        service.shutdown();
    }

    /**
     * calendarId is cleared first, so closing the popup without a choice leaves no calendar
     * selected and saveEvent will ask for one, even though the button still shows the earlier
     * name.
     */
    private void showCalendarPicker() {
        calendarId = "";

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();

        // Inflate the custom layout/view
        calendarPickerView = inflater.inflate(R.layout.activity_calendar_event_edit_select_calendars, null);

        // Initialize a new instance of popup window
        calendarPickerWindow = new PopupWindow(
                calendarPickerView,
                LayoutParams.MATCH_PARENT, // Width of popup window
                LayoutParams.MATCH_PARENT, // Window height
                true // Focusable
        );

        // Set the popup background
        calendarPickerWindow.setBackgroundDrawable(new ColorDrawable(0x0000FF00));

        // Set outside touch for dismissing popup window
        calendarPickerWindow.setOutsideTouchable(true);
        calendarPickerWindow.setTouchable(true);
        calendarPickerWindow.setFocusable(true);

        // Shown full-screen and centred; the picker's own toolbar provides the way back.
        calendarPickerWindow.showAtLocation(calendarPickerView, Gravity.CENTER, 0, 0);

        Toolbar toolbar = (Toolbar) calendarPickerView.findViewById(R.id.event_edit_select_calendar_toolbar);
        // The navigation icon closes the popup without changing calendarId.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarPickerWindow.dismiss();
            }
        });

        // Of the two menu ids, only the close item acts, dismissing the popup.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)  {
                switch (menuItem.getItemId()) {
                    case R.id.mailcompose_addressbook_search:
                        break;
                    case R.id.mailcompose_addressbook_close:
                        calendarPickerWindow.dismiss();
                        break;
                }
                return true;
            }
        });

        // Get the widgets reference from custom view
        calendarRecyclerView = (RecyclerView) calendarPickerView.findViewById(R.id.event_edit_select_calendar_calendar_list);

        // Calendar list in Recycler View
        calendarAdapter = new CalendarContactsAdapter(appContext, calendarList, this);
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(getApplicationContext());
        calendarRecyclerView.setLayoutManager(listLayoutManager);
        calendarRecyclerView.setItemAnimator(new DefaultItemAnimator());
        calendarRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        calendarRecyclerView.setAdapter(calendarAdapter);
        calendarRecyclerView.getLayoutManager().scrollToPosition(0);
        // Emptying the shared list here means the calendars are fetched from the server again each
        // time the picker opens.
        calendarList.clear();

        // RefreshLayout
        calendarRefreshLayout = (SwipeRefreshLayout) calendarPickerView.findViewById(R.id.event_edit_select_calendar_swipe_refresh_layout);
        // Pull-to-refresh calls onRefresh, which reloads the list through refreshCalendars.
        calendarRefreshLayout.setOnRefreshListener(this);
        calendarRefreshLayout.setSize(SwipeRefreshLayout.LARGE);

        if (calendarList.size() > 0) {
            calendarAdapter.notifyDataSetChanged();
        } else {
            refreshCalendars();
        }
    }

    /**
     * Runs only for a new event. It fetches the calendar list asynchronously and applies the first
     * returned calendar to calendarId and the calendar button. The command string holds
     * "calendarlist", username, password, one empty field and "android", each followed by "[@@]".
     */
    public void loadDefaultCalendar() {
        String rawData;
        String Username, Password, Url;
        String encryptStr = "";
        ApiService api;

        Username = prefsStore.getString("username", "");
        Password = prefsStore.getString("password", "");
        Url = prefsStore.getString("url", "");
        SslConfigurator.installCertificateChecks();
        // Any trailing slash is removed and exactly one is added, so a stored url with or without
        // a final slash yields the same base, as Retrofit needs a base url ending in "/". It is
        // set before getClient is called.
        ApiClient.BASE_URL = Url.replaceAll("/$", "") + "/";
        api = ApiClient.getClient().create(ApiService.class);
        try {
            rawData = "calendarlist";
            rawData = rawData + "[@@]";
            rawData = rawData + Username + "[@@]";
            rawData = rawData + Password + "[@@]";
            rawData = rawData + "[@@]";
            rawData = rawData + "android[@@]";
            encryptStr = AesCrypto.encrypt(cipherKey1, cipherKey2, rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Call<List<UserCalendar>> call = api.getCalendar(encryptStr);

        call.enqueue(new Callback<List<UserCalendar>>() {
            @Override
            public void onResponse(Call<List<UserCalendar>> call, Response<List<UserCalendar>> response) {
                // A missing body is passed to onFailure as an HttpException; onFailure does
                // nothing here, so the calendar button keeps its current state.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // i counts the items seen so that only the very first becomes defaultCalendar.
                Integer i = 0;
                calendarList.clear();
                for (UserCalendar calendar : response.body()) {
                    if (i <= 0) {
                        defaultCalendar = calendar;
                    }
                    i += 1;
                    // The list is filled with writable calendars here as well, so it is ready if
                    // the picker later shows it.
                    if (calendar.getName() != null && calendar.getWrite() != null) {
                        if (calendar.getWrite().equals("1")) {
                            calendarList.add(calendar);
                        }
                    }
                }
                // Read Default
                if (defaultCalendar != null) {
                    // Applies the default: its id becomes calendarId and its name becomes the
                    // button text, and colours follow.
                    calendarId = defaultCalendar.getId();
                    calendarButton.setText(defaultCalendar.getName());
                    String prefString = defaultCalendar.getPrefs();
                    String foregroundColor = "#ffffff";
                    String backgroundColor = "#6699ff";
                    // Colours come from the prefs JSON keys calendar_fgcolor and calendar_bgcolor;
                    // when prefs is null or empty the defaults "#ffffff" and "#6699ff" stay. If
                    // the JSON lacks the second key, the foreground may already be replaced while
                    // the background keeps its default.
                    if (prefString != null) {
                        if (prefString.length() > 0) {
                            try {
                                JSONObject json_data = new JSONObject(prefString);
                                foregroundColor = json_data.getString("calendar_fgcolor");
                                backgroundColor = json_data.getString("calendar_bgcolor");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (foregroundColor.length() > 0) {
                            // Converts the "rgb(r, g, b)" form to hex: "rgb(102, 153, 255)" loses
                            // spaces, "rgb(" and ")" to give "102,153,255", which formats as
                            // "#6699ff".
                            if (foregroundColor.startsWith("rgb(")) {
                                foregroundColor = foregroundColor.replace(" ", "");
                                foregroundColor = foregroundColor.replace("rgb(", "");
                                foregroundColor = foregroundColor.replace(")", "");
                                String []  rgbValue = foregroundColor.split(",");
                                foregroundColor = String.format("#%02x%02x%02x", Integer.parseInt(rgbValue[0]), Integer.parseInt(rgbValue[1]), Integer.parseInt(rgbValue[2]));
                            }
                        }
                        if (backgroundColor.length() > 0) {
                            if (backgroundColor.startsWith("rgb(")) {
                                backgroundColor = backgroundColor.replace(" ", "");
                                backgroundColor = backgroundColor.replace("rgb(", "");
                                backgroundColor = backgroundColor.replace(")", "");
                                String []  rgbValue = backgroundColor.split(",");
                                backgroundColor = String.format("#%02x%02x%02x", Integer.parseInt(rgbValue[0]), Integer.parseInt(rgbValue[1]), Integer.parseInt(rgbValue[2]));
                            }
                        }
                    }

                    // Color.parseColor takes the "#rrggbb" strings built above; the background is
                    // applied as a tint so the button keeps its shape.
                    calendarButton.setTextColor(Color.parseColor(foregroundColor));
                    calendarButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(backgroundColor)));

                    Drawable arrowIcon = appContext.getResources().getDrawable(R.drawable.ic_navigate_next_write_24dp);
                    // Exact string match: the black arrow is used only for "#888888" or "#000000".
                    // Converted rgb values are lowercase hex, so "rgb(0,0,0)" becomes "#000000"
                    // and matches.
                    if (foregroundColor.equals("#888888") || foregroundColor.equals("#000000")) {
                        arrowIcon = appContext.getResources().getDrawable(R.drawable.ic_navigate_next_black_24dp);
                    }
                    calendarButton.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowIcon, null);
                }
            }

            @Override
            public void onFailure(Call<List<UserCalendar>> call, Throwable throwable) {

            }
        });
    }

    /**
     * Reloads the popup's list using the same command as loadDefaultCalendar. It uses
     * calendarRefreshLayout and calendarAdapter, so it must run after showCalendarPicker has
     * created them.
     */
    public void refreshCalendars() {
        String rawData;
        String Username, Password, Url;
        String encryptStr = "";
        ApiService api;

        Username = prefsStore.getString("username", "");
        Password = prefsStore.getString("password", "");
        Url = prefsStore.getString("url", "");
        SslConfigurator.installCertificateChecks();
        ApiClient.BASE_URL = Url.replaceAll("/$", "") + "/";
        api = ApiClient.getClient().create(ApiService.class);
        try {
            rawData = "calendarlist";
            rawData = rawData + "[@@]";
            rawData = rawData + Username + "[@@]";
            rawData = rawData + Password + "[@@]";
            rawData = rawData + "[@@]";
            rawData = rawData + "android[@@]";
            encryptStr = AesCrypto.encrypt(cipherKey1, cipherKey2, rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The spinner starts before the call and is stopped in both onResponse and onFailure.
        calendarRefreshLayout.setRefreshing(true);
        Call<List<UserCalendar>> call = api.getCalendar(encryptStr);
        // The list is empty while the request is in flight and is cleared again in onResponse so
        // it holds only this response.
        calendarList.clear();

        call.enqueue(new Callback<List<UserCalendar>>() {
            @Override
            public void onResponse(Call<List<UserCalendar>> call, Response<List<UserCalendar>> response) {
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                calendarList.clear();
                for (UserCalendar calendar : response.body()) {
                    // Same writable filter as loadDefaultCalendar, so the popup offers only
                    // calendars with a name and a write flag of "1".
                    if (calendar.getName() != null && calendar.getWrite() != null) {
                        if (calendar.getWrite().equals("1")) {
                            calendarList.add(calendar);
                        }
                    }
                }
                calendarRefreshLayout.setRefreshing(false);
                // The adapter holds the same list object, so notifying it is enough to show the
                // new rows.
                calendarAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<List<UserCalendar>> call, Throwable throwable) {
                // On failure the spinner stops and the list stays empty.
                calendarRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * p is a position in calendarList as reported by the adapter. The chosen calendar's id becomes
     * calendarId, a toast shows its name, the button takes its colours the same way
     * loadDefaultCalendar does, and the popup is closed.
     */
    @Override
    public void onItemClick(int p) {
        UserCalendar calendar = calendarList.get(p);
        calendarId = calendar.getId();
        String calendar_name = calendar.getName();

        calendarButton.setText(calendar_name);
        Toast.makeText(getApplicationContext(),"已選擇行事曆: "+calendar_name,Toast.LENGTH_LONG).show();

        String prefString = calendar.getPrefs();
        String foregroundColor = "#ffffff";
        String backgroundColor = "#6699ff";
        // With null prefs the default white-on-blue colours are applied; otherwise the JSON
        // colours are read and "rgb(...)" values converted to "#rrggbb".
        if (prefString != null) {
            if (prefString.length() > 0) {
                try {
                    JSONObject json_data = new JSONObject(prefString);
                    foregroundColor = json_data.getString("calendar_fgcolor");
                    backgroundColor = json_data.getString("calendar_bgcolor");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (foregroundColor.length() > 0) {
                if (foregroundColor.startsWith("rgb(")) {
                    foregroundColor = foregroundColor.replace(" ", "");
                    foregroundColor = foregroundColor.replace("rgb(", "");
                    foregroundColor = foregroundColor.replace(")", "");
                    String []  rgbValue = foregroundColor.split(",");
                    foregroundColor = String.format("#%02x%02x%02x", Integer.parseInt(rgbValue[0]), Integer.parseInt(rgbValue[1]), Integer.parseInt(rgbValue[2]));
                }
            }
            if (backgroundColor.length() > 0) {
                if (backgroundColor.startsWith("rgb(")) {
                    backgroundColor = backgroundColor.replace(" ", "");
                    backgroundColor = backgroundColor.replace("rgb(", "");
                    backgroundColor = backgroundColor.replace(")", "");
                    String []  rgbValue = backgroundColor.split(",");
                    backgroundColor = String.format("#%02x%02x%02x", Integer.parseInt(rgbValue[0]), Integer.parseInt(rgbValue[1]), Integer.parseInt(rgbValue[2]));
                }
            }
        }

        calendarButton.setTextColor(Color.parseColor(foregroundColor));
        calendarButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(backgroundColor)));

        Drawable arrowIcon = appContext.getResources().getDrawable(R.drawable.ic_navigate_next_write_24dp);
        if (foregroundColor.equals("#888888") || foregroundColor.equals("#000000")) {
            arrowIcon = appContext.getResources().getDrawable(R.drawable.ic_navigate_next_black_24dp);
        }
        calendarButton.setCompoundDrawablesWithIntrinsicBounds(null,null, arrowIcon,null);

        // The popup is closed only after the button is restyled, because the window field is
        // replaced each time the picker opens.
        calendarPickerWindow.dismiss();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh in the popup reloads from the server.
        refreshCalendars();
    }

    @Override
    public void onItemLongClick(int p) {
        // A long press selects the calendar just like a tap.
        onItemClick(p);
    }

    @Override
    protected void onActivityResult (int requestCode , int resultCode , Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10 is the request code used when the location field launches the picker. resultCode is
        // not checked, so any result carrying data puts its "location_address" extra into the
        // location field.
        if (requestCode == 10) {
            if (data != null) {
                locationInput.setText(data.getStringExtra("location_address"));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When screenshots are blocked, FLAG_SECURE keeps this window out of screenshots and the
        // recent-apps preview.
        if (MainActivity.isScreenshotBlocked()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_calendar_event_edit);
        appContext = getApplicationContext();

        Toolbar toolbar = findViewById(R.id.calendaredit_toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setTitle("");
        if (ab != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // getExtras is used without a null check, so callers must pass an extras bundle;
        // "select_date" is expected as "yyyy-MM-dd".
        selectDate = getIntent().getExtras().getString("select_date");

        String title = "新增活動";
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.calendaredit_toolbar_layout);
        // A non-null CalendarActivity.selectedEvent means edit mode, which chooses the title here
        // and drives the form filling below.
        if (CalendarActivity.selectedEvent == null) {
            title = "新增活動";
        } else {
            title = "編輯活動";
        }
        collapsingToolbarLayout.setTitle(title);
        Log.e(logTag, title);
        // Hide keyboard
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Hide keyboard when the scroll view is touched
        NestedScrollView eventScrollView = (NestedScrollView) findViewById(R.id.calendar_edit_event_scrollview);
        // Touching the scroll area hides the keyboard and clears focus; returning false lets the
        // scroll view still receive the touch and scroll.
        eventScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                View currentFocus = CalendarEventEditActivity.this.getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager imm = (InputMethodManager) CalendarEventEditActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    currentFocus.clearFocus();
                }
                return false;
            }
        });

        titleInput = (EditText) findViewById(R.id.calendar_edit_title);

        calendarButton = (Button) findViewById(R.id.calendar_edit_select_calendar);

        locationInput = (EditText) findViewById(R.id.calendar_edit_locate);
        commentInput = (EditText) findViewById(R.id.calendar_edit_comment);
        allDaySwitch = (Switch)findViewById(R.id.calendar_edit_allday_switch);
        startDateView = (TextView)findViewById(R.id.calendar_edit_start);
        startTimeView = (TextView)findViewById(R.id.calendar_edit_start_time);
        endDateView = (TextView)findViewById(R.id.calendar_edit_end);
        endTimeView = (TextView)findViewById(R.id.calendar_edit_end_time);

        // Edit mode copies the event's id, text fields and calendar, with its colours, into the
        // form; the calendar button is styled as in onItemClick.
        if (CalendarActivity.selectedEvent != null) {
            eventId = String.valueOf(CalendarActivity.selectedEvent.getId());
            titleInput.setText(CalendarActivity.selectedEvent.getTitle());
            locationInput.setText(CalendarActivity.selectedEvent.getLocate());
            commentInput.setText(CalendarActivity.selectedEvent.getEventPrefs());

            calendarId = CalendarActivity.selectedEvent.getCalendarId();
            calendarButton.setText(CalendarActivity.selectedEvent.getCalendarName());
            String prefString = CalendarActivity.selectedEvent.getPrefs();
            String foregroundColor = "#ffffff";
            String backgroundColor = "#6699ff";
            if (prefString != null) {
                if (prefString.length() > 0) {
                    try {
                        JSONObject json_data = new JSONObject(prefString);
                        foregroundColor = json_data.getString("calendar_fgcolor");
                        backgroundColor = json_data.getString("calendar_bgcolor");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (foregroundColor.length() > 0) {
                    if (foregroundColor.startsWith("rgb(")) {
                        foregroundColor = foregroundColor.replace(" ", "");
                        foregroundColor = foregroundColor.replace("rgb(", "");
                        foregroundColor = foregroundColor.replace(")", "");
                        String []  rgbValue = foregroundColor.split(",");
                        foregroundColor = String.format("#%02x%02x%02x", Integer.parseInt(rgbValue[0]), Integer.parseInt(rgbValue[1]), Integer.parseInt(rgbValue[2]));
                    }
                }
                if (backgroundColor.length() > 0) {
                    if (backgroundColor.startsWith("rgb(")) {
                        backgroundColor = backgroundColor.replace(" ", "");
                        backgroundColor = backgroundColor.replace("rgb(", "");
                        backgroundColor = backgroundColor.replace(")", "");
                        String []  rgbValue = backgroundColor.split(",");
                        backgroundColor = String.format("#%02x%02x%02x", Integer.parseInt(rgbValue[0]), Integer.parseInt(rgbValue[1]), Integer.parseInt(rgbValue[2]));
                    }
                }
            }
            Drawable arrowIcon = appContext.getResources().getDrawable(R.drawable.ic_navigate_next_write_24dp);
            if (foregroundColor.equals("#888888") || foregroundColor.equals("#000000")) {
                arrowIcon = appContext.getResources().getDrawable(R.drawable.ic_navigate_next_black_24dp);
            }
            calendarButton.setCompoundDrawablesWithIntrinsicBounds(null,null, arrowIcon,null);
            calendarButton.setTextColor(Color.parseColor(foregroundColor));
            calendarButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(backgroundColor)));
            // An all-day event is marked by the string "1". Its stored start and end use
            // "yyyy-MM-dd HH:mm:ss" and are reduced to days, while the times become the fixed
            // "00:00" and "24:00" and the time views are hidden.
            if (CalendarActivity.selectedEvent.getAllday().equals("1")) {
                // All Day
                String startEventDate = CalendarActivity.selectedEvent.getStartDate();
                String endEventDate = CalendarActivity.selectedEvent.getEndDate();
                Log.e(logTag, startEventDate);
                Log.e(logTag, endEventDate);

                SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy年MM月dd日 EEE");
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date start = null;
                Date end = null;
                try {
                    start = dateTimeFormat.parse(startEventDate);
                    end = dateTimeFormat.parse(endEventDate);
                } catch (ParseException pe){
                    pe.printStackTrace();
                }
                // If either date failed to parse, start or end is still null here and the format
                // calls below receive null.
                startDateTime = start;
                endDateTime = end;
                startDateView.setText(DateFormat.format(start));
                endDateView.setText(DateFormat.format(end));

                startDay = dayFormat.format(start);
                endDay = dayFormat.format(end);
                startTime = "00:00";
                endTime = "24:00";

                startTimeView.setText("00:00");
                endTimeView.setText("24:00");
                startTimeView.setVisibility(View.INVISIBLE);
                endTimeView.setVisibility(View.INVISIBLE);
            } else {
                // Not All Day
                allDaySwitch.setChecked(false);
                String startEventDate = CalendarActivity.selectedEvent.getStartDate();
                String endEventDate = CalendarActivity.selectedEvent.getEndDate();
                SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy年MM月dd日 EEE");
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                Log.e(logTag, startEventDate);
                Log.e(logTag, endEventDate);
                Date start = null;
                Date end = null;
                try {
                    start = dateTimeFormat.parse(startEventDate);
                    end = dateTimeFormat.parse(endEventDate);
                } catch (ParseException pe){
                    pe.printStackTrace();
                }
                startDateTime = start;
                endDateTime = end;
                startDateView.setText(DateFormat.format(start));
                endDateView.setText(DateFormat.format(end));
                startDay = dayFormat.format(start);
                endDay = dayFormat.format(end);
                // Times are kept as "HH:mm" so they match the string comparison in adjustDateTime
                // and the format saveEvent sends.
                startTime = timeFormat.format(start);
                endTime = timeFormat.format(end);
                startTimeView.setText(timeFormat.format(start));
                endTimeView.setText(timeFormat.format(end));
                startTimeView.setVisibility(View.VISIBLE);
                endTimeView.setVisibility(View.VISIBLE);
            }
        } else {
            // Set Focus
            titleInput.requestFocus();

            SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy年MM月dd日 EEE");
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date start = null;
            try {
                start = dayFormat.parse(selectDate);
            } catch (ParseException pe){
                pe.printStackTrace();
            }
            if (start != null) {
                startDateTime = start;
                endDateTime = start;
                startDateView.setText(DateFormat.format(start));
                endDateView.setText(DateFormat.format(start));
                startDay = dayFormat.format(start);
                endDay = dayFormat.format(start);
                startTime = "00:00";
                endTime = "24:00";
                startTimeView.setVisibility(View.INVISIBLE);
                endTimeView.setVisibility(View.INVISIBLE);

                // Only new events fetch a default calendar; an edited event keeps its own
                // calendar.
                loadDefaultCalendar();
            }
        }

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendarPicker();
            }
        });

        locationInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the
                // right-hand icon.
                final int DRAWABLE_RIGHT = 2;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch on the right drawable opens the location picker
                    if(event.getRawX() >= ( locationInput.getRight() - locationInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()) ) {
                        // Geocodes the typed text to at most one match so the picker can open at
                        // that spot; empty text, no match or an IOException opens it without a
                        // preset position.
                        Geocoder coder = new Geocoder(appContext);
                        LatLng position = null;
                        String address = locationInput.getText().toString();
                        if (address.trim().length() > 0) {
                            try {
                                List<Address> addressList = coder.getFromLocationName(address, 1);
                                if (addressList.size() > 0) {
                                    Address location = addressList.get(0);
                                    if (location.hasLatitude()) {
                                        double lat = location.getLatitude();
                                        double lng = location.getLongitude();
                                        position = new LatLng(lat, lng);
                                    }
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }

                        LocationPickerActivity.Builder LBuilder = new LocationPickerActivity.Builder();
                        if (position != null) {
                            LBuilder = LBuilder.withLocation(position.latitude, position.longitude);
                        }
                        // The picker returns its result to onActivityResult with request code 10.
                        Intent intent = LBuilder
                                .withGeolocApiKey("YOUR_GEOLOCATION_API_KEY")
                                .withSearchZone("zh_TW")
                                .shouldReturnOkOnBackPressed()
                                .withZipCodeHidden()
                                .withSatelliteViewHidden()
                                .withVoiceSearchHidden()
                                .build(appContext);

                        // Start activity
                        startActivityForResult(intent, 10);
                        // Returning true consumes the touch so the field does not also take the
                        // tap; touches elsewhere return false and behave normally.
                        return true;
                    }
                }
                return false;
            }
        });

        // Only shows or hides the time views; startTime and endTime are left unchanged. For a new
        // event, switching all-day off without picking times sends "00:00" and "24:00", because
        // saveEvent reads the switch state.
        allDaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    allDaySwitch.setTextColor(Color.BLACK);
                    startTimeView.setVisibility(View.GONE);
                    endTimeView.setVisibility(View.GONE);
                } else {
                    allDaySwitch.setTextColor(Color.LTGRAY);
                    startTimeView.setVisibility(View.VISIBLE);
                    endTimeView.setVisibility(View.VISIBLE);
                }
            }
        });

        // The dialog opens on today, or on startDateTime once startDay is set. Calendar.MONTH is
        // zero-based, as DatePickerDialog expects.
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int myMonth = calendar.get(Calendar.MONTH);
                int myYear = calendar.get(Calendar.YEAR);
                int myDay = calendar.get(Calendar.DAY_OF_MONTH);

                // Startday
                if (startDay != null) {
                    if (startDay.length() > 0) {
                        Calendar c = new GregorianCalendar();
                        c.setTime(startDateTime);
                        myYear = c.get(Calendar.YEAR);
                        myMonth = c.get(Calendar.MONTH);
                        myDay = c.get(Calendar.DAY_OF_MONTH);
                    }
                }

                // The chosen day goes to CalendarDateSetListener, which receives this activity.
                DatePickerDialog datePickerDialog = new DatePickerDialog(CalendarEventEditActivity.this, new CalendarDateSetListener(CalendarEventEditActivity.this), myYear, myMonth, myDay);
                datePickerDialog.show();
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // Seeds the dialog with startDateTime's hour and minute; true selects 24-hour mode
                // to match the "HH:mm" strings.
                cal.setTime(startDateTime);
                int myHour = cal.get(Calendar.HOUR_OF_DAY);
                int myMinute = cal.get(Calendar.MINUTE);

                // The listener receives this cal instance, already set to startDateTime.
                TimePickerDialog timePickerDialog = new TimePickerDialog(CalendarEventEditActivity.this, new CalendarTimeSetListener(CalendarEventEditActivity.this, cal), myHour, myMinute, true);
                timePickerDialog.show();
            }
        });

        // Emptiness is checked on startDay, while the seed date comes from endDateTime.
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int myMonth = calendar.get(Calendar.MONTH);
                int myYear = calendar.get(Calendar.YEAR);
                int myDay = calendar.get(Calendar.DAY_OF_MONTH);

                // Startday
                if (startDay != null) {
                    if (startDay.length() > 0) {
                        Calendar c = new GregorianCalendar();
                        c.setTime(endDateTime);
                        myYear = c.get(Calendar.YEAR);
                        myMonth = c.get(Calendar.MONTH);
                        myDay = c.get(Calendar.DAY_OF_MONTH);
                    }
                }

                // The chosen end day goes to EndDateListener, which receives this activity.
                DatePickerDialog datePickerDialog = new DatePickerDialog(CalendarEventEditActivity.this, new EndDateListener(CalendarEventEditActivity.this), myYear, myMonth, myDay);
                datePickerDialog.show();
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                // Seeds the dialog from endDateTime's hour and minute and passes cal on to
                // EndTimeListener.
                cal.setTime(endDateTime);
                int myHour = cal.get(Calendar.HOUR_OF_DAY);
                int myMinute = cal.get(Calendar.MINUTE);

                TimePickerDialog timePickerDialog = new TimePickerDialog(CalendarEventEditActivity.this, new EndTimeListener(CalendarEventEditActivity.this, cal), myHour, myMinute, true);
                timePickerDialog.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calendar_event_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The close icon leaves without saving, then applies the slide-down transition.
            case android.R.id.home:
                onBackPressed();
                overridePendingTransition(R.anim.slide_stay_y, R.anim.slide_down);
                break;
            // The save item runs the validation and upload in saveEvent; the screen closes only
            // when the server answers "OK".
            case R.id.event_edit_save:
                saveEvent();
                break;
        }

        // Returns what the superclass reports even when an item was handled above.
        return super.onOptionsItemSelected(item);
    }
}
