/*
 * Tests the calendar's month and week views, the event view and edit screens, the lunar date
 * display, and the calendar TLS trust manager, all against a StubServer logged in before each
 * test. openCalendar goes through MainActivity's bottom navigation, pages to the stub store's
 * month and waits until the static CalendarActivity.eventCounts shows that month's counts.
 * eventCounts and selectedDate are static, so they carry state across screens and tests. Child
 * screens are started for result: the tests build them from the recorded intent and pass their
 * result codes back with receiveResult, the way the platform would. What a view draws is captured
 * by a Canvas subclass that records drawText calls.
 */
package com.norlerio.armorxmail;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.haibin.calendarview.CalendarView;
import com.norlerio.armorxmail.activity.CalendarActivity;
import com.norlerio.armorxmail.activity.CalendarEventEditActivity;
import com.norlerio.armorxmail.activity.CalendarEventViewActivity;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.helper.CalendarMonthView;
import com.norlerio.armorxmail.helper.CalendarWeekView;
import com.norlerio.armorxmail.helper.LunarCalendar;
import com.schibstedspain.leku.LocationPickerActivity;

import app.network.ApiClient;
import app.network.SslConfigurator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        StubServer.loginAs(server, "alice@example.test", "alice-pass");
        MainActivity.setAllowScreenshot(true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The calendar as the mailbox opens it, moved to December 2026 (the store's events) and loaded. */
    private CalendarActivity openCalendar() throws Exception {
        CalendarActivity.eventCounts.clear(); // static: an earlier test's marks must not pass the wait below
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_calendar);
        // Built from the intent that the navigation selection started.
        CalendarActivity a = Robolectric.buildActivity(CalendarActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 11 is the last month. For example, a clock in the
        // target year's March (MONTH 2) gives 0*12 + 11 - 2 = 9 taps on next; a later year gives a
        // negative count and taps prev instead.
        int months = (2026 - now.get(Calendar.YEAR)) * 12 + 11 - now.get(Calendar.MONTH);
        for (int i = 0; i < Math.abs(months); i++) {
            a.findViewById(months > 0 ? R.id.calendar_next : R.id.calendar_prev).performClick();
        }
        // A day with two events serves as the sign that the month's events have loaded.
        StubServer.waitFor(() -> Integer.valueOf(2).equals(CalendarActivity.eventCounts.get("2026-12-18")));
        return a;
    }

    private static View monthView(Activity a) {
        // Child 0 is the month view; the week view is child 1.
        return ((CalendarView) a.findViewById(R.id.calendar_view)).getChildAt(0);
    }

    /** Taps the day's cell in the month view (six weeks from the Sunday on or before the 1st). */
    private static void tapDay(Activity a, int year, int month, int day) {
        View view = monthView(a);
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        // DAY_OF_WEEK is 1 for Sunday, so the 1st's column is that value minus 1. For a month
        // whose 1st is a Tuesday (3), day 18 gives index 2 + 17 = 19, which is column 5 of row 2.
        int index = first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
        // Aims at the middle of the cell, with seven columns across and six rows down the view.
        float x = (index % 7 + 0.5f) * view.getWidth() / 7;
        float y = (index / 7 + 0.5f) * view.getHeight() / 6;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time count as a tap on that cell.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static List<String> drawnTexts(View view) {
        // The width is exactly 1080 and the height spec is 0 (unspecified), so the view picks its
        // own height before it is laid out at its measured size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        List<String> texts = new ArrayList<>();
        // drawText is overridden without calling super, so this records only texts drawn through
        // that overload and paints nothing.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    private static List<String> listedTitles(Activity a) {
        RecyclerView list = a.findViewById(R.id.calendar_event_list);
        // The list is measured and laid out 5000 px tall so every row gets a bound holder;
        // findViewHolderForAdapterPosition returns null for rows not laid out.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.event_title)).getText().toString());
        }
        return titles;
    }

    private static void clickRow(Activity a, int pos) {
        // Called only to lay the list out, so the row's holder exists to be clicked.
        listedTitles(a);
        ((RecyclerView) a.findViewById(R.id.calendar_event_list)).findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The event view of the calendar's first event of 2026-12-18 (牙醫門診), as the list opens it. */
    private CalendarEventViewActivity openEvent(CalendarActivity calendar) {
        // The first of the two rows on the day with two events, which the other tests treat as
        // event id 1.
        tapDay(calendar, 2026, 12, 18);
        clickRow(calendar, 0);
        Intent intent = shadowOf(calendar).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CalendarEventViewActivity.class, intent).setup().get();
    }

    @Test
    public void calendarShowsMonthAndWeekWithMarksLunarDaysAndTheChosenDaysEvents() throws Exception {
        CalendarActivity a = openCalendar();
        assertEquals("2026年12月", a.getTitle().toString());
        // A second day must have its single event counted as well.
        assertEquals(Integer.valueOf(1), CalendarActivity.eventCounts.get("2026-12-26"));
        assertTrue(monthView(a) instanceof CalendarMonthView);
        List<String> month = drawnTexts(monthView(a));
        // The month view draws solar-term and lunar month and day labels, which the test picks out
        // of the recorded texts.
        assertTrue(month.contains("冬至"));
        assertTrue(month.contains("冬月"));
        assertTrue(month.contains("初十"));

        tapDay(a, 2026, 12, 24);
        // A tap updates the static selectedDate and lists only that day's events, in the order
        // asserted.
        assertEquals("2026-12-24", CalendarActivity.selectedDate);
        assertEquals("[聖誕假期]", listedTitles(a).toString());
        tapDay(a, 2026, 12, 18);
        assertEquals("[牙醫門診, 年終尾牙]", listedTitles(a).toString());

        a.findViewById(R.id.calendar_next).performClick();
        // Paging forward reloads the counts, and the test waits for a day of the new month.
        StubServer.waitFor(() -> Integer.valueOf(1).equals(CalendarActivity.eventCounts.get("2027-01-05")));
        assertEquals("2027年1月", a.getTitle().toString());
        List<String> january = drawnTexts(monthView(a));
        assertTrue(january.contains("除夕") && january.contains("春節"));

        tapDay(a, 2027, 1, 5);
        // The menu switches to the week view, which then shows the tapped day's week.
        shadowOf(a).clickMenuItem(R.id.calendar_switch_view);
        View week = ((CalendarView) a.findViewById(R.id.calendar_view)).getChildAt(1);
        assertTrue(week instanceof CalendarWeekView);
        assertEquals(View.VISIBLE, week.getVisibility());
        assertEquals(View.GONE, monthView(a).getVisibility());
        List<String> days = drawnTexts(week);
        // The week shows its seven days with their lunar labels, and no day of the following week.
        assertTrue(days.containsAll(Arrays.asList("3", "5", "9", "小寒", "臘月")) && !days.contains("10"));
        a.findViewById(R.id.calendar_next).performClick();
        // In week mode, next moves the selection forward seven days: 5 becomes 12.
        assertEquals("2027-01-12", CalendarActivity.selectedDate);
    }

    @Test
    public void eventViewShowsTheEventTheMapIsAskedAndTheRestShows() throws Exception {
        CalendarActivity calendar = openCalendar();
        CalendarEventViewActivity v = openEvent(calendar);
        assertEquals("牙醫門診", ((CollapsingToolbarLayout) v.findViewById(R.id.eventview_toolbar_layout)).getTitle().toString());
        assertTrue(text(v, R.id.eventview_startdate).startsWith("2026年12月18日"));
        assertEquals("09:00 - 10:00", text(v, R.id.eventview_enddate));
        assertEquals("農曆丙午年冬月初十", text(v, R.id.eventview_lunerdisplay));
        assertEquals("個人行事曆", text(v, R.id.eventview_calendarname));
        // The calendar colour is compared as an exact ARGB value.
        assertEquals(0xff1565c0, ((ColorDrawable) v.findViewById(R.id.eventview_color).getBackground()).getColor());
        assertEquals("台北市中正區重慶南路一段1號", text(v, R.id.contactview_company_email));
        assertEquals("記得帶健保卡", text(v, R.id.eventview_desc));
        assertEquals("Alice Chen", text(v, R.id.eventview_originer));
        assertEquals(View.GONE, v.findViewById(R.id.eventview_repert).getVisibility());
        SupportMapFragment map = (SupportMapFragment) v.getSupportFragmentManager().findFragmentById(R.id.googlemap);
        // The map fragment's view stays hidden for this event.
        assertEquals(View.GONE, map.getView().getVisibility());

        tapDay(calendar, 2026, 12, 24);
        clickRow(calendar, 0);
        Intent allDay = shadowOf(calendar).getNextStartedActivityForResult().intent;
        CalendarEventViewActivity holiday = Robolectric.buildActivity(CalendarEventViewActivity.class, allDay).setup().get();
        // A multi-day all-day event shows its end as a line starting with 至, marks the cross-day
        // row, and hides the location row.
        assertTrue(text(holiday, R.id.eventview_enddate).startsWith("至 2026年12月26日"));
        assertEquals(View.VISIBLE, holiday.findViewById(R.id.eventview_crossday).getVisibility());
        assertEquals(View.GONE, holiday.findViewById(R.id.contactview_company_email).getVisibility());
    }

    @Test
    public void deletingAnEventFromItsViewLeavesTheDayWithoutIt() throws Exception {
        CalendarActivity calendar = openCalendar();
        CalendarEventViewActivity v = openEvent(calendar);
        Intent viewIntent = v.getIntent();
        shadowOf(v).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServer.waitFor(v::isFinishing);
        // Deleting from the view finishes it with result code 5.
        assertEquals(5, shadowOf(v).getResultCode());

        // Handing code 5 back makes the calendar reload, so the day's count drops from 2 to 1.
        shadowOf(calendar).receiveResult(viewIntent, 5, shadowOf(v).getResultIntent());
        StubServer.waitFor(() -> Integer.valueOf(1).equals(CalendarActivity.eventCounts.get("2026-12-18")));
        assertEquals("[年終尾牙]", listedTitles(calendar).toString());
    }

    @Test
    public void newEventIsCheckedPickedAndSavedIntoTheCalendar() throws Exception {
        CalendarActivity calendar = openCalendar();
        calendar.findViewById(R.id.calendar_next).performClick();
        // Waits until the next month's counts have loaded before tapping its day.
        StubServer.waitFor(() -> CalendarActivity.eventCounts.containsKey("2027-01-05"));
        tapDay(calendar, 2027, 1, 5);
        shadowOf(calendar).clickMenuItem(R.id.calendar_add);
        Intent editIntent = shadowOf(calendar).getNextStartedActivityForResult().intent;
        // The add screen is told which day was selected.
        assertEquals("2027-01-05", editIntent.getStringExtra("select_date"));
        CalendarEventEditActivity e = Robolectric.buildActivity(CalendarEventEditActivity.class, editIntent).setup().get();
        Button calendarButton = e.findViewById(R.id.calendar_edit_select_calendar);
        // The default calendar's name appears only after the server has answered.
        StubServer.waitFor(() -> "個人行事曆".equals(calendarButton.getText().toString()));

        shadowOf(e).clickMenuItem(R.id.event_edit_save);
        EditText title = e.findViewById(R.id.calendar_edit_title);
        // Saving with an empty title only sets the required-field error.
        assertEquals(e.getString(R.string.error_field_required), title.getError().toString());
        title.setText("專案會議");

        calendarButton.performClick();
        RecyclerView calendars = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.event_edit_select_calendar_calendar_list);
        // The popup's list fills from the server; its second entry is the other calendar.
        StubServer.waitFor(() -> calendars.getAdapter().getItemCount() == 2);
        calendars.measure(0, 0);
        calendars.layout(0, 0, 1080, 2000);
        calendars.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("公司行事曆", calendarButton.getText().toString());

        ((Switch) e.findViewById(R.id.calendar_edit_allday_switch)).performClick();
        e.findViewById(R.id.calendar_edit_start).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 0 here is the first month.
        date.updateDate(2027, 0, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        e.findViewById(R.id.calendar_edit_start_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        e.findViewById(R.id.calendar_edit_end_time).performClick();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the end before the start on the same day: the end is moved to the start
        assertEquals("10:00", text(e, R.id.calendar_edit_end_time));
        assertEquals("結束時間早於開始時間, 已將結束時間設定與開始時間一致", ShadowToast.getTextOfLatestToast());

        EditText place = e.findViewById(R.id.calendar_edit_locate);
        long t = SystemClock.uptimeMillis();
        // An up event at the field's right edge, one pixel from the top, is what opens the
        // location picker.
        place.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, place.getRight() - 1, 1, 0));
        Intent pickerIntent = shadowOf(e).getNextStartedActivityForResult().intent;
        LocationPickerActivity picker = Robolectric.buildActivity(LocationPickerActivity.class, pickerIntent).setup().get();
        ((EditText) picker.findViewById(android.R.id.edit)).setText("第二會議室");
        picker.findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's OK result is passed back by hand, and the typed name must fill the location
        // field.
        shadowOf(e).receiveResult(pickerIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("第二會議室", place.getText().toString());
        ((EditText) e.findViewById(R.id.calendar_edit_comment)).setText("帶筆電");

        shadowOf(e).clickMenuItem(R.id.event_edit_save);
        StubServer.waitFor(e::isFinishing);
        // A successful save finishes the edit screen with code 3. Handing that back makes the day
        // hold two events, with the new one listed first.
        assertEquals(3, shadowOf(e).getResultCode());
        shadowOf(calendar).receiveResult(editIntent, 3, shadowOf(e).getResultIntent());
        StubServer.waitFor(() -> Integer.valueOf(2).equals(CalendarActivity.eventCounts.get("2027-01-05")));
        assertEquals("[專案會議, 月會]", listedTitles(calendar).toString());
    }

    @Test
    public void editingAnEventFromItsViewSavesItBackToTheCalendar() throws Exception {
        CalendarActivity calendar = openCalendar();
        CalendarEventViewActivity v = openEvent(calendar);
        Intent viewIntent = v.getIntent();
        shadowOf(v).clickMenuItem(R.id.action_edit);
        Intent editIntent = shadowOf(v).getNextStartedActivityForResult().intent;
        // The edit screen is opened for the viewed event, whose id is "1".
        assertEquals("1", editIntent.getStringExtra("event_id"));
        CalendarEventEditActivity e = Robolectric.buildActivity(CalendarEventEditActivity.class, editIntent).setup().get();
        EditText title = e.findViewById(R.id.calendar_edit_title);
        assertEquals("牙醫門診", title.getText().toString());
        // The edit fields are filled in from the stored event.
        assertFalse(((Switch) e.findViewById(R.id.calendar_edit_allday_switch)).isChecked());
        assertEquals("09:00", text(e, R.id.calendar_edit_start_time));
        assertEquals("個人行事曆", text(e, R.id.calendar_edit_select_calendar));

        title.setText("牙醫複診");
        shadowOf(e).clickMenuItem(R.id.event_edit_save);
        StubServer.waitFor(e::isFinishing);
        shadowOf(v).receiveResult(editIntent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        // The edit result makes the view finish too. Its own result then makes the calendar reload
        // and list the new title.
        assertTrue(v.isFinishing());
        shadowOf(calendar).receiveResult(viewIntent, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
        StubServer.waitFor(() -> listedTitles(calendar).contains("牙醫複診"));
    }

    @Test
    public void savedEventIsShownByTheMainThreadNotTheWorker() throws Exception {
        CalendarEventViewActivity v = openEvent(openCalendar());
        shadowOf(v).clickMenuItem(R.id.action_edit);
        CalendarEventEditActivity e = Robolectric.buildActivity(CalendarEventEditActivity.class,
                shadowOf(v).getNextStartedActivityForResult().intent).setup().get();
        View progress = e.findViewById(R.id.canendar_edit_progressBar);
        shadowOf(e).clickMenuItem(R.id.event_edit_save);
        // the main looper does not run here: the server's answer must wait for it
        for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE && !e.isFinishing(); i++) {
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(e.isFinishing());
        StubServer.waitFor(e::isFinishing);
        // Once the main thread is allowed to run, the save finishes with result code 3.
        assertEquals(3, shadowOf(e).getResultCode());
    }

    @Test
    public void newEventWithTheServerAnsweringAnErrorStatusLeavesNoCalendarChosen() throws Exception {
        CalendarActivity calendar = openCalendar();
        // a server path that is not there: every call is answered 404
        RuntimeEnvironment.getApplication().getSharedPreferences("box_configs", Context.MODE_PRIVATE).edit()
                .putString("url", server.url() + "/gone").commit();
        calendar.findViewById(R.id.calendar_next).performClick();
        shadowOf(calendar).clickMenuItem(R.id.calendar_add);
        CalendarEventEditActivity e = Robolectric.buildActivity(CalendarEventEditActivity.class,
                shadowOf(calendar).getNextStartedActivityForResult().intent).setup().get();
        e.findViewById(R.id.calendar_edit_select_calendar).performClick();
        SwipeRefreshLayout refresh = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.event_edit_select_calendar_swipe_refresh_layout);
        OkHttpClient http = (OkHttpClient) ApiClient.getClient().callFactory();
        // Both the popup's refresh and the shared OkHttp client's calls must be done before the
        // looper is idled, so any update those calls posted has run.
        StubServer.waitFor(() -> !refresh.isRefreshing() && http.dispatcher().runningCallsCount() == 0);
        shadowOf(getMainLooper()).idle();
        // After the error statuses the calendar button stays empty.
        assertEquals("", text(e, R.id.calendar_edit_select_calendar));
    }

    @Test
    public void eventViewDrawsTheWatermarkTheServerAsksFor() throws Exception {
        CalendarEventViewActivity v = openEvent(openCalendar());
        View content = v.findViewById(R.id.eventview_layout);
        StubServer.waitFor(() -> content.getBackground() instanceof BitmapDrawable);
        Bitmap plain = BitmapFactory.decodeResource(v.getResources(), R.drawable.image_200x200_w);
        // The background must differ from the plain resource image, showing the server's watermark
        // was drawn onto it.
        assertFalse(((BitmapDrawable) content.getBackground()).getBitmap().sameAs(plain));
    }

    @Test
    public void watermarkReachesTheViewThroughTheMainThread() throws Exception {
        CalendarActivity calendar = openCalendar();
        tapDay(calendar, 2026, 12, 18);
        clickRow(calendar, 0);
        CalendarEventViewActivity v = Robolectric.buildActivity(CalendarEventViewActivity.class,
                shadowOf(calendar).getNextStartedActivityForResult().intent).create().get();
        View content = v.findViewById(R.id.eventview_layout);
        // the main looper does not run here: the watermark must wait for it
        for (int i = 0; i < 100 && !(content.getBackground() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
        }
        // After the 2 s poll no watermark has appeared, so it is delivered only through the main
        // thread.
        assertFalse(content.getBackground() instanceof BitmapDrawable);
        StubServer.waitFor(() -> content.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void lunarDatesFollowTheYearTableAcrossLeapMonthsAndNewYear() {
        LunarCalendar lunar = new LunarCalendar();
        String[] expected = {"2026-2-16 農曆乙巳年臘月廿九", "2026-2-17 農曆丙午年正月初一", "2025-7-25 農曆乙巳年閏六月初一",
                "2024-2-9 農曆癸卯年臘月三十", "2023-3-22 農曆癸卯年閏二月初一", "2026-12-28 農曆丙午年冬月二十"};
        for (String line : expected) {
            // Each line reads year-month-day, a space, then the display. Splitting on dash or
            // space gives the three numbers first, and the rebuilt line must equal the original.
            String[] date = line.split("[- ]");
            lunar.setSolarDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]), true);
            assertEquals(line, date[0] + "-" + date[1] + "-" + date[2] + " " + lunar.getLunarDisplay());
        }
        // With false, the display leaves out the year part.
        lunar.setSolarDate(2026, 12, 18, false);
        assertEquals("農曆冬月初十", lunar.getLunarDisplay());
    }

    /** A self-signed certificate with an EC key (P-256), valid until 2126, of no trusted authority. */
    private static final String SELF_SIGNED_EC = "MIIBgDCCASWgAwIBAgIUXAoRhjsp3rLoz59axiMA/XcOWWQwCgYIKoZIzj0EAwIwFDESMBAGA1UEAwwJMTI3LjAuMC4xMCAXDTI2MTIxODE4MzQyM1oYDzIxMjYxMTI0MTgzNDIzWjAUMRIwEAYDVQQDDAkxMjcuMC4wLjEwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASkMPdAzRj1m6V/wrX2SCBdktYoXqAyZRMFQ3BgZY69e4cq7vOt/x/BAmCysEw5EK/m76gctcBF95dcn2siHWVQo1MwUTAdBgNVHQ4EFgQUfiBXXyUfObTErIcSHAsD/iyF0E0wHwYDVR0jBBgwFoAUfiBXXyUfObTErIcSHAsD/iyF0E0wDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEA/1ekrw5bL/BukuKGYnGQFDWy+UrGXVJHM4qa63pVEQsCIQCEvLSwMISjNW4lCRlqrxzORVNwYTffciABT9RzYnS4AQ==";

    @Test
    public void calendarConnectionsRefuseASelfSignedCertificateWithTrustAllSetOrNot() throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(SELF_SIGNED_EC)));
        // Built with null, then used under both values of the trust-all preference.
        SslConfigurator.CertChainTrustManager trust = new SslConfigurator.CertChainTrustManager(null);
        for (String allowTrustAllSSL : new String[]{"0", "1"}) {
            new MainActivity.Prefs().putString("allowTrustAllSSL", allowTrustAllSSL).commit();
            // checkServerTrusted must throw CertificateException for this certificate whether
            // allowTrustAllSSL is "0" or "1".
            assertThrows(CertificateException.class, () -> trust.checkServerTrusted(new X509Certificate[]{cert}, "ECDHE_ECDSA"));
        }
    }
}
