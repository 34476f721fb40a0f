/*
 * Shows one calendar event as a read-only detail page, taking the event from
 * CalendarActivity.selectedEvent when the screen is created. onCreate fills every view from that
 * event in one pass and starts two background jobs. One is an encrypted settings request whose
 * answer may tile a text watermark over the content. The other, run only when the event has a
 * location, is an async map load whose callback geocodes the address on a worker thread and marks
 * it on the map. The menu offers edit and delete only for writable events: edit opens
 * CalendarEventEditActivity for a result, and delete sends an encrypted request and closes the
 * screen with result 5 when the server answers OK. A result code 3 from a child screen is passed
 * back to the caller with the same code.
 */
package com.norlerio.armorxmail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.norlerio.armorxmail.R;
import com.norlerio.armorxmail.helper.AesCrypto;
import com.norlerio.armorxmail.helper.LunarCalendar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import app.model.CalendarEvent;
import app.network.HttpServiceClient;

import lib.image.watermark.Watermark;
import lib.image.watermark.text.WatermarkConfig;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEventViewActivity extends AppCompatActivity implements OnMapReadyCallback {
    private String TAG = CalendarEventViewActivity.class.getSimpleName();
    private Context globalContext;

    /**
     * The event on display, assigned once in onCreate; the date views, the map callback and the
     * edit request all read from it.
     */
    CalendarEvent event;

    CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Read in loadWaterMark for the display name and email that make up the type "0" watermark
     * text.
     */
    public MainActivity.Prefs pref = new MainActivity.Prefs();


    TextView startdate;
    TextView enddate;
    TextView calendarName;

    TextView calendarOriginer;
    TextView calendarOriginerLabel;

    TextView locate;
    TextView locateLabel;

    TextView descLabel;
    TextView desc;

    TextView lunardate;

    View calendarColor;
    ImageView imageRepert;
    ImageView imageCrossDay;
    NestedScrollView contentLayout;

    SupportMapFragment mapFrag;
    /**
     * Both seeds are produced by MainActivity.decodeKey when the activity instance is built, and
     * are passed to AesCrypto.encrypt for the delete and the watermark-settings requests.
     */
    private String keySeedA = MainActivity.decodeKey(MainActivity.keySeedA);
    private String keySeedB = MainActivity.decodeKey(MainActivity.keySeedB);

    /**
     * Assigned in onMapReady and used only inside the UI-thread runnable that places the marker
     * after geocoding.
     */
    private GoogleMap mGoogleMap;

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation keeps this screen still while sliding it down, matching the slide-up
        // used when screens are opened from here.
        overridePendingTransition(R.anim.slide_stay, R.anim.slide_down);
    }

    /*Handle the results */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The edit screen is started with request code 1, so for that screen only its result code
        // 3 matters here; this screen then reports 3 to its own caller and closes, so the whole
        // chain of screens closes together.
        if(requestCode==3 || resultCode==3){
            Intent returnIntent = new Intent();
            setResult(3,returnIntent);
            overridePendingTransition( R.anim.slide_down, R.anim.slide_stay);
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            globalContext = getApplicationContext();
            // The static selection must be set before this screen starts, because every view below
            // reads from it with no null check.
            event = CalendarActivity.selectedEvent;
            // FLAG_SECURE is set before the layout is inflated, so the content is covered from its
            // first frame.
            if (MainActivity.isScreenshotBlocked()) getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            setContentView(R.layout.activity_calendar_event_view);
            Toolbar toolbar = findViewById(R.id.eventview_toolbar);
            setSupportActionBar(toolbar);

            // contentLayout has to be assigned before loadWaterMark runs, because the UI-thread
            // runnable that loadWaterMark posts sets its background.
            contentLayout = findViewById(R.id.eventview_layout);
            //Watermask
            loadWaterMark();


        FloatingActionButton fab = findViewById(R.id.eventview_fab);
            fab.setOnClickListener(new View.OnClickListener() {
                //显示SnackBar
                @Override
                public void onClick(View view) {
                    Snackbar snackbar=Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG);
                    snackbar.setAction("Action", null);
                    snackbar.show();
                }
            });
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle("");
            if (actionBar != null) {
                // The close icon stands in for the up arrow; tapping it arrives in
                // onOptionsItemSelected as android.R.id.home.
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            collapsingToolbarLayout = findViewById(R.id.eventview_toolbar_layout);
            collapsingToolbarLayout.setTitle(event.getTitle());
            // Tapping the header logs the title and repeats it in a Snackbar.
            collapsingToolbarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e(TAG, event.getTitle());
                    Snackbar snackbar=Snackbar.make(view, "活動名稱: " + event.getTitle(), Snackbar.LENGTH_LONG);
                    snackbar.setAction("活動名稱", null);
                    snackbar.show();
                }
            });
            startdate = (TextView) findViewById(R.id.eventview_startdate);
            enddate = (TextView) findViewById(R.id.eventview_enddate);
            lunardate = (TextView) findViewById(R.id.eventview_lunerdisplay);

            // The all-day flag is the string "1"; any other value, including "0", takes the timed
            // branch below, which also shows hours and minutes.
            if(event.getAllday().equals("1")){
                    String startDates = event.getStartDate();
                    String endDate = event.getEndDate();
                    SimpleDateFormat sdf =  new SimpleDateFormat("yyyy年MM月dd日 EEE");
                    // sdf2 parses the stored timestamps, sdf3 cuts both down to the day so they
                    // can be compared, and sdf shows the date with its weekday.
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");

                    Date dateRef = null;
                    Date dateRef2 = null;
                    // Set only when start and end fall on different calendar days, whatever their
                    // times of day.
                    Boolean isBetweenDay = false;
                    try {
                        dateRef = sdf2.parse(startDates);
                        dateRef2 = sdf2.parse(endDate);
                        startdate.setText(sdf.format(dateRef));
                        if(!sdf3.format(dateRef).equals(sdf3.format(dateRef2))){
                                isBetweenDay = true;
                        }

                    } catch (ParseException p) {
                        p.printStackTrace();
                    }

                    // A multi-day all-day event shows the end date prefixed with "至 "; a
                    // single-day one shows "整天" in blue in place of an end.
                    if(isBetweenDay==true){
                        startdate.setText(sdf.format(dateRef));
                        enddate.setText("至 "+sdf.format(dateRef2));
                    } else {
                        startdate.setText(sdf.format(dateRef));
                        enddate.setText("整天");
                        enddate.setTextColor(Color.BLUE);
                    }

                    // The lunar date is always derived from the start date. Calendar.MONTH counts
                    // from zero, so a start in March reads 2 and is passed on as 3.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateRef);

                    LunarCalendar lunar = new LunarCalendar();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DATE);
                    lunar.setSolarDate(year, month + 1, day, true);
                    lunardate.setText(lunar.getLunarDisplay());

            } else {

                    String startDates = event.getStartDate();
                    String endDate = event.getEndDate();
                    SimpleDateFormat sdf =  new SimpleDateFormat("yyyy年MM月dd日 EEE");
                    // sdf1 adds hours and minutes for timed events that span days, and sdf4 gives
                    // the bare clock times for same-day events.
                    SimpleDateFormat sdf1 =  new SimpleDateFormat("yyyy年MM月dd日HH時mm分 EEE");
                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat sdf4 = new SimpleDateFormat("HH:mm");

                    Date dateRef = null;
                    Date dateRef2 = null;
                    Boolean isBetweenDay = false;

                    try {
                        dateRef = sdf2.parse(startDates);
                        dateRef2 = sdf2.parse(endDate);
                        if(!sdf3.format(dateRef).equals(sdf3.format(dateRef2))){
                                isBetweenDay = true;
                        }

                    } catch (ParseException p) {
                            p.printStackTrace();
                    }

                    // For example, a same-day event from 09:00 to 17:30 shows its date with
                    // weekday and then "09:00 - 17:30", while an event ending on a later day shows
                    // two full date-times, the second prefixed with "至 ".
                    if (isBetweenDay) {
                            startdate.setText(sdf1.format(dateRef));
                            enddate.setText("至 " + sdf1.format(dateRef2));
                    } else {
                            startdate.setText(sdf.format(dateRef));
                            enddate.setText(sdf4.format(dateRef) + " - " + sdf4.format(dateRef2));
                    }

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(dateRef);

                    LunarCalendar lunar = new LunarCalendar();
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DATE);
                    lunar.setSolarDate(year, month + 1, day, true);
                    lunardate.setText(lunar.getLunarDisplay());
            }

            calendarName = (TextView) findViewById(R.id.eventview_calendarname);
            calendarName.setText(event.getCalendarName());


            calendarOriginerLabel = (TextView) findViewById(R.id.eventview_originer_label);
            calendarOriginer = (TextView) findViewById(R.id.eventview_originer);
            // A null or empty originator is shown as "無" in light gray, so the label stays visible
            // in both cases.
            if(event.getOriginer()!=null && event.getOriginer().length()>0){
                    calendarOriginerLabel.setVisibility(View.VISIBLE);
                    calendarOriginer.setText(event.getOriginer());
            } else {
                    calendarOriginerLabel.setVisibility(View.VISIBLE);
                    calendarOriginer.setText("無");
                    calendarOriginer.setTextColor(Color.LTGRAY);
            }


            locateLabel = (TextView) findViewById(R.id.eventview_locate_label);
            locate = (TextView) findViewById(R.id.contactview_company_email);
            mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.googlemap);
            // The map stays hidden until geocoding produces a coordinate; onMapReady is the only
            // place that shows it.
            mapFrag.getView().setVisibility(View.GONE);

                // getMapAsync is requested only for a non-empty location, so onMapReady never
                // geocodes an empty address; without a location, the label and text are removed
                // from the layout.
                if(event.getLocate()!=null && event.getLocate().length()>0) {
                        locateLabel.setVisibility(View.VISIBLE);
                        locate.setText(event.getLocate());
                        mapFrag.getMapAsync(this);
                } else {
                        locateLabel.setVisibility(View.GONE);
                        locate.setText("");
                        locate.setVisibility(View.GONE);

                }

            descLabel = (TextView) findViewById(R.id.eventview_desc_label);

            desc = (TextView) findViewById(R.id.eventview_desc);
            // The description comes from getEventPrefs. The label is made INVISIBLE rather than
            // GONE, so it keeps its space when there is no description.
            if(event.getEventPrefs()!=null && event.getEventPrefs().length()>0){
                    descLabel.setVisibility(View.VISIBLE);
                    desc.setText(event.getEventPrefs());
            } else {
                    descLabel.setVisibility(View.INVISIBLE);
                    desc.setText("");
            }

                calendarColor= findViewById(R.id.eventview_color);
                // These defaults stay in effect when prefs is null, empty or unparsable. If only
                // one key is found, the colour read before the JSONException keeps its new value,
                // and the other keeps its default.
                String foreColor = "#ffffff";
                String backColor = "#6699ff";
                if(event.getPrefs()!=null) {
                        if(event.getPrefs().length()>0){
                                JSONObject jsonParams_prefs;
                                try {
                                        jsonParams_prefs = new JSONObject(event.getPrefs());
                                        foreColor = jsonParams_prefs.getString("calendar_fgcolor");
                                        backColor = jsonParams_prefs.getString("calendar_bgcolor");
                                } catch (JSONException e) {
                                        e.printStackTrace();
                                }
                        }

                        // Converts a CSS-style colour to hex: "rgb(102, 153, 255)" loses its
                        // spaces and wrapper to become "102,153,255", and is then formatted as
                        // "#6699ff".
                        if (foreColor.startsWith("rgb(")) {
                                String tColor = foreColor.replace(" ", "").replace("rgb(", "").replace(")", "");

                                String arr[] = tColor.split(",");
                                foreColor = String.format("#%02x%02x%02x", Integer.parseInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
                        }

                        if (backColor.startsWith("rgb(")) {
                                String tColor = backColor.replace(" ", "").replace("rgb(", "").replace(")", "");

                                String arr[] = tColor.split(",");
                                backColor = String.format("#%02x%02x%02x", Integer.parseInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));
                        }
                }
                // Color.parseColor is given either the #rrggbb form built above or the stored
                // value as it stands; only the background colour is applied to the colour strip.
                calendarColor.setBackgroundColor(Color.parseColor(backColor));


            imageRepert = (ImageView) findViewById(R.id.eventview_repert);
                    imageRepert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Snackbar snackbar=Snackbar.make(view, "此為重複活動", Snackbar.LENGTH_LONG);
                            snackbar.setAction("提示", null);
                            snackbar.show();
                        }
                    });
            // The repeat icon appears only when getRepert is exactly "1"; null or any other value
            // hides it.
            if(event.getRepert()!=null && event.getRepert().equals("1")){
                imageRepert.setVisibility(View.VISIBLE);
            } else {
                imageRepert.setVisibility(View.GONE);
            }

            imageCrossDay = (ImageView) findViewById(R.id.eventview_crossday);
            imageCrossDay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar snackbar=Snackbar.make(view, "此為跨日活動", Snackbar.LENGTH_LONG);
                    snackbar.setAction("提示", null);
                    snackbar.show();
                }
            });
            // The cross-day icon follows the same rule: it appears only when getCrossday is
            // exactly "1".
            if(event.getCrossday()!=null && event.getCrossday().equals("1"))
                    imageCrossDay.setVisibility(View.VISIBLE);
            else
                    imageCrossDay.setVisibility(View.GONE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.menu_calendar_event_view, menu);

            // Any write value other than "1" makes the event read-only, which hides save, edit and
            // delete. The static selection read here is the same object that onCreate stored in
            // event.
            if(!CalendarActivity.selectedEvent.getWrite().equals("1")){
                Log.e(TAG, "CALENDAR READONLY");
                MenuItem item = menu.findItem(R.id.event_edit_save);
                item.setVisible(false);

                MenuItem edititem = menu.findItem(R.id.action_edit);
                edititem.setVisible(false);

                MenuItem deleteitem = menu.findItem(R.id.action_delete);
                deleteitem.setVisible(false);
            }
            return true;
    }

    @Override
    public boolean onOptionsItemSelected( android.view.MenuItem item) {
            switch (item.getItemId()) {
                // onBackPressed already applies the slide-down animation; after the switch, every
                // item also goes to the superclass handler.
                case android.R.id.home:
                    onBackPressed();
                    overridePendingTransition(R.anim.slide_stay, R.anim.slide_down);
                    break;
                case R.id.event_edit_save:
                case R.id.action_edit:
                        // Save and edit both open the edit screen with the event id and the
                        // calendar's selected date; its result comes back through onActivityResult
                        // under request code 1.
                        Intent intent = new Intent(this, CalendarEventEditActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("event_id", event.getId());
                        bundle.putString("select_date", CalendarActivity.selectedDate);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                        overridePendingTransition( R.anim.slide_up, R.anim.slide_stay_y);
                    break;
                case R.id.action_delete:
                    Log.e(TAG, "* DELETE Contact");
                    // Deletion runs only from the confirm button; the cancel button just dismisses
                    // the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                    builder.setPositiveButton(getText(R.string.prompt_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Delete event
                            deleteEvent();
                        }
                    });
                    builder.setNegativeButton(getText(R.string.prompt_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.setTitle(getText(R.string.prompt_title));
                    builder.setMessage("您確定要刪除活動嗎?");
                    builder.create().show();
                    break;
            }

            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
            // Runs only because onCreate requested the map for a non-empty location, so
            // event.getLocate() has text here.
            mGoogleMap = googleMap;

            // Uses the application context, so the worker below holds no reference to this
            // activity through the geocoder.
            final Geocoder coder = new Geocoder(globalContext);
            final String strAddress = event.getLocate();

            // The geocoder may look the address up over the network, so it runs on a worker and
            // the map is changed on the main thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Each call creates its own single-thread executor; the shutdown right after submit
            // lets the queued lookup finish and then ends the thread.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    final List<Address> address;

                    try {
                        // At most one match is requested, so only the first address is ever used.
                        address = coder.getFromLocationName(strAddress, 1);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The screen was closed while the geocoder looked the address up
                                if (isDestroyed()) {
                                    return;
                                }
                                LatLng position = null;
                                // An empty result hides the map. A match without a latitude
                                // changes nothing, so the map stays hidden as onCreate left it.
                                if (address.size() > 0) {
                                    Address location = address.get(0);
                                    Log.e(TAG, "MAP: " + location.toString());
                                    if(location.hasLatitude()) {
                                        mapFrag.getView().setVisibility(View.VISIBLE);

                                        double lat = location.getLatitude();
                                        double lng = location.getLongitude();

                                        position = new LatLng(lat, lng);
                                        mGoogleMap.addMarker(new MarkerOptions().position(position).title(strAddress));
                                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
                                        // The zoomed camera move replaces the plain move just
                                        // before it, leaving the map centred on the marker at zoom
                                        // 13.
                                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 13.0f));
                                    }
                                } else{
                                    mapFrag.getView().setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            });
            executor.shutdown();
    }

    /**
     * Builds a plaintext of fields, each followed by "[@@]": the command "calendardelevent",
     * username, password, calendar id, event id, two empty fields and "android". It encrypts the
     * plaintext and posts it as the single "AE" parameter to the stored server URL plus
     * "/box_mobileapi" on a worker thread.
     */
    private void deleteEvent(){
        MainActivity.Prefs mPrefs = new MainActivity.Prefs();
        final String username = mPrefs.getStringPref("username", "");
        final String password = mPrefs.getStringPref("password","");
        String userurl = mPrefs.getStringPref("url","");
        String requestUrl = "";

        String requestAPI = "";


        HashMap<String, String> req_params = new HashMap<>();
        try {
            // The command and its separator come first, so the full plaintext reads
            // "calendardelevent[@@]user[@@]password[@@]calendarId[@@]eventId[@@][@@][@@]android[@@]".
            String[] sbKey = {"calendardelevent", "[@@]"};
            StringBuilder sbx = new StringBuilder();
            for (String plain_key : sbKey) {
                sbx.append(plain_key);
            }
            sbx.append(username + "[@@]");
            sbx.append(password + "[@@]");
            sbx.append(CalendarActivity.selectedEvent.getCalendarId() + "[@@]"); //calendarID
            sbx.append(CalendarActivity.selectedEvent.getId() + "[@@]"); //event ID
            sbx.append( "[@@]");
            sbx.append( "[@@]");
            sbx.append( "android[@@]"); //mode

            String plain_text = sbx.toString();
            String encryptedText = AesCrypto.encrypt(keySeedA, keySeedB, plain_text);
            req_params.put("AE", encryptedText);

            requestAPI = "/box_mobileapi";
            requestUrl = userurl + requestAPI;
        } catch (Exception ex) {
            Log.e(TAG, "AES ERROR: " + ex.getMessage());
            ex.printStackTrace();
        }

        final String url = requestUrl;

        final HashMap<String, String> params = req_params;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {

            @Override
            public void run() {

                // Making a request to url and getting response
                HttpServiceClient httpClient = new HttpServiceClient();
                // The blocking HTTP call runs here on the worker; a null response is only logged.
                String response = httpClient.makeServiceCall(url, params);
                if (response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        String responseCODE = jsonObj.optString("responseCODE");
                        Log.e(TAG, "responseCODE: " + responseCODE);

                        // Only the code "OK" closes the screen with result 5 for the calendar
                        // list; any other code or unparsable JSON leaves the screen open with just
                        // a log entry.
                        if (responseCODE.equals("OK")) {
                            Intent returnIntent = new Intent();
                            setResult(5, returnIntent);
                            finish();
                        }


                    } catch (JSONException e) {
                        Log.e(TAG, "Json parsing error B: " + e.getMessage());
                    }

                } else {
                    Log.e(TAG, "Couldn't get json from server.");
                }

            }
        });
        executor.shutdown();
    }

    /**
     * Asks the server for the event-screen settings, using the same encrypted "[@@]" format as
     * deleteEvent with the command "calendareventsetting" and two empty fields. If the settings
     * ask for a watermark, it tiles the text over a bitmap and sets that as the content
     * background.
     */
    private void loadWaterMark(){
        MainActivity.Prefs prefs = new MainActivity.Prefs();
        final String username = prefs.getStringPref("username", "");
        final String password = prefs.getStringPref("password", "");
        String userurl = prefs.getStringPref("url", "");

        String requestUrl = "";
        String requestAPI = "";
        HashMap<String, String> req_params = new HashMap<>();
        try {
            String[] sbKey = {"calendareventsetting", "[@@]"};
            StringBuilder sb = new StringBuilder();
            for (String plain_key : sbKey) {
                sb.append(plain_key);
            }
            sb.append(username + "[@@]");
            sb.append(password + "[@@]");
            sb.append("" + "[@@]");
            sb.append("" + "[@@]");
            sb.append("android[@@]"); //mode

            String plain_text = sb.toString();
            String encryptedText = AesCrypto.encrypt(keySeedA, keySeedB, plain_text);
            req_params.put("AE", encryptedText);

            requestAPI = "/box_mobileapi";
            requestUrl = userurl + requestAPI;
        } catch (Exception ex) {
            Log.e(TAG, "AES ERROR: " + ex.getMessage());
            ex.printStackTrace();
        }

        final String url = requestUrl;

        final HashMap<String, String> params = req_params;

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {

            @Override
            public void run() {

                // Making a request to url and getting response
                HttpServiceClient httpClient = new HttpServiceClient();
                String response = httpClient.makeServiceCall(url, params);
                if (response != null) {
                    try {
                        JSONObject jsonObj = new JSONObject(response);
                        String responseCODE = jsonObj.optString("responseCODE");
                        // responseDATA holds a second JSON document as a string, which is parsed
                        // again below.
                        if (responseCODE.equals("OK")) {
                            String responseDATA = jsonObj.optString("responseDATA");
                            JSONObject jsonObjData;
                            try {
                                jsonObjData = new JSONObject(responseDATA);
                                // The watermark is drawn only when withWaterMark is exactly "1";
                                // anything else leaves the background unchanged.
                                if (jsonObjData.optString("withWaterMark").length() > 0 && jsonObjData.optString("withWaterMark").equals("1")) {
                                        String waterMarkText = "";
                                        String waterMarkType = jsonObjData.optString("waterMarkType");
                                        // Type "0" builds the text "displayname <email>" from
                                        // local prefs, and types "2" and "3" take the server's
                                        // text. Any other type leaves the text empty, but the tile
                                        // is still built and applied.
                                        if (waterMarkType.equals("0")) {
                                                waterMarkText = pref.getStringPref("displayname", "") + " <" + pref.getStringPref("email", "") + ">";
                                        } else if (waterMarkType.equals("2") || waterMarkType.equals("3")) {
                                                waterMarkText = jsonObjData.optString("waterMarkText");
                                        }
                                        Bitmap noteImage = BitmapFactory.decodeResource(getResources(), R.drawable.image_200x200_w);

                                        // The two trailing spaces keep repeated copies of the text
                                        // apart once the image is tiled.
                                        WatermarkConfig config = new WatermarkConfig(waterMarkText + "  ");
                                        // Centred, light gray, alpha 140 out of 255, unrotated and
                                        // at size 8.
                                        config.setPositionX(0.5);
                                        config.setPositionY(0.5);
                                        config.setTextColor(Color.LTGRAY);
                                        config.setTextAlpha(140);
                                        config.setRotation(0.0);
                                        config.setTextSize(8.0);

                                        Watermark watermark = Watermark.create(globalContext, noteImage);
                                        watermark.setTextConfig(config);
                                        // Tile mode repeats the text across the whole bitmap,
                                        // which then fills the scroll view's background.
                                        watermark.setTileMode(true);

                                        noteImage = watermark.build().getOutputImage();
                                        final Bitmap tiledImage = noteImage;
                                        // The bitmap is built on the worker thread, but the view
                                        // may only be changed on the main thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                contentLayout.setBackground(new BitmapDrawable(getResources(), tiledImage));
                                                contentLayout.requestLayout();
                                                contentLayout.invalidate();
                                            }
                                        });
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "Json parsing error B: " + e.getMessage());
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Json parsing error B: " + e.getMessage());
                    }

                } else {
                    Log.e(TAG, "Couldn't get json from server.");
                }
            }
        });
        executor.shutdown();
    }


}
