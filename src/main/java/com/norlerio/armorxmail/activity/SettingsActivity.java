/*
 * Settings screen that hosts one data sync preference fragment and tells its caller whether a sync
 * setting changed. A shared static change listener refreshes each preference's summary. It also
 * sets the static settingsChanged flag when sync_frequency or sync_enable really changes value.
 * Back and Up both return result code 10 when the flag is set and 11 otherwise, then clear it. The
 * fragment fills the folder choices from MainActivity's folder maps, shows or removes the address
 * book database rows depending on a stored flag, and shows the app version.
 */
package com.norlerio.armorxmail.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.norlerio.armorxmail.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 主程式的 Preferences Activity
 */

public class SettingsActivity extends DelegatingPreferenceActivity {
    /**
     * Log tag shared by the activity, the listener and the fragment.
     */
    private static String TAG = "SettingsActivity";

    /** 控制只有正確更新設定檔, 才通知主程式重載 preference */
    private static boolean settingsChanged = false;

    /**
     * Assigned at the end of the activity's onCreate.
     */
    private static Context appContext;
    /**
     * Static store read by the fragment for accessOFFLINEDB; one instance serves every
     * SettingsActivity.
     */
    public static MainActivity.Prefs settingsStore = new MainActivity.Prefs();

    /**
     * 回狀態判別
     */
    @Override
    public void onBackPressed() {
        // Only the result code matters, and the intent stays empty. 10 means a tracked setting
        // changed since the last report and 11 means nothing did.
        Intent intent = new Intent();

        setResult((settingsChanged) ? 10 : 11, intent);
        settingsChanged = false; // 偵測是否有設定異動

        // Calling overridePendingTransition right after finish swaps in the slide_out exit while
        // the screen below stays still.
        finish();
        overridePendingTransition(R.anim.slide_stay, R.anim.slide_out);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity asks this before creating a fragment by class name, for example when
        // the system restores the screen. Names not listed here are refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || SettingsHeaderFragment.class.getName().equals(fragmentName)
                || DataSyncPreferenceFragment.class.getName().equals(fragmentName)
                || SettingsPlaceholderFragment.class.getName().equals(fragmentName);
    }

    /**
     * 綁定 listener, 並以目前儲存的 boolean 值更新 summary
     */
    @SuppressWarnings("deprecation")
    private static void bindPreferenceBoolean(Preference preference) {
        // Registers the shared listener, then calls it once by hand with the stored value (false
        // if unset). That call saves nothing; it only fills the summary and, for tracked keys, may
        // set settingsChanged.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        preferenceChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean(preference.getKey(), false));
    }

    private static void bindPreferenceStringSet(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        // The default set is empty except for the folder key, which defaults to {INBOX}, the same
        // value as the fallback entry the fragment builds.
        Set<String> defaultFolders = new HashSet<>();
        if(preference.getKey().equals("sync_check_message_folders")) {
            defaultFolders.add("INBOX");
        }
        preferenceChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getStringSet(preference.getKey(), defaultFolders));
    }

    private static void bindPreferenceString(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        // Unset string values reach the listener as an empty string.
        preferenceChangeListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    /**
     * 當 preference 值改變會觸發
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @SuppressWarnings("deprecation")
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // For sets this is the collection's string form, used as the summary of multi-select
            // keys other than the folder key.
            String stringValue = value.toString();

            if (preference instanceof MultiSelectListPreference) {
                if(preference.getKey().equals("sync_check_message_folders")) {

                    // Values that are not among the current entry values give index -1 and are
                    // skipped by both loops below.
                    List<String> entries = new ArrayList<>((HashSet) value);
                    List<String> items = new ArrayList<>();

                    MultiSelectListPreference listPreference = (MultiSelectListPreference) preference;
                    CharSequence[] entrySet = listPreference.getEntries();

                    // Two passes put entry 0 first and the rest after it in set iteration order.
                    // Values at indexes 2, 0, 1 in iteration order give "e0, e2, e1".
                    for (String key: entries) {
                        int index = listPreference.findIndexOfValue(key);
                        if (index == 0) {
                            items.add(String.valueOf(entrySet[index]));
                        }
                    }

                    for (String key: entries) {
                        int index = listPreference.findIndexOfValue(key);
                        if (index > 0) { // 0 已先加入, 排除掉
                            items.add(String.valueOf(entrySet[index]));
                        }
                    }

                    // 全部都取消勾選的情況下, summary 顯示「無」
                    String joins = ((items.size() <= 0) ? "無" : TextUtils.join(", ", items));

                    preference.setSummary(joins);
                } else {
                    preference.setSummary(stringValue);
                }
            } else if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // index is -1 when the value is not one of the entry values, and the summary below
                // is then cleared.
                int index = listPreference.findIndexOfValue(stringValue);
                // Set the summary to reflect the new value.

                if(preference.getKey().equals("sync_frequency")) {
                    // 值若不同, 標記設定檔已變更
                    if(!listPreference.getValue().equals(stringValue)) {
                        // getValue still holds the old value, because the change listener runs
                        // before the preference saves the new one. So a mismatch means a real
                        // change, and settingsChanged stays set until back or Up reports it.
                        settingsChanged = true;
                        Log.e(TAG, "* sync_frequency CHANGE: " + listPreference.getValue() + " -> " + stringValue);
                    }
                }

                preference.setSummary(
                        (index >= 0)
                                ? listPreference.getEntries()[index]
                                : null);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (TextUtils.isEmpty(stringValue)) {
                    // Empty values correspond to 'silent' (no ringtone).
                    preference.setSummary(R.string.pref_ringtone_silent);

                } else {
                    // Parses the stored URI and asks RingtoneManager for the ringtone; its title
                    // becomes the summary.
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone == null) {
                        // Clear the summary if there was a lookup error.
                        preference.setSummary(null);
                    } else {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }

            } else {
                // 針對 boolean 的選項, 判斷 Switch 切換後是否有變更
                if(preference.getKey().equals("sync_enable")) {
                    // The cast requires sync_enable to be a two-state preference. isChecked is
                    // still the state before the toggle, so changed is true when the new value
                    // differs: checked plus "false", or unchecked plus "true".
                    boolean wasChecked = ((TwoStatePreference) preference).isChecked();

                    // 判斷該 preference 原本 Switch 狀態與切換後是否一致
                    boolean changed;
                    if(wasChecked) {
                        changed = stringValue.equals("false");
                    } else {
                        changed = stringValue.equals("true");
                    }

                    // 有更動標記
                    if(changed) {
                        settingsChanged = true;
                    }
                }
                // 其他, 直接用 onPreferenceChange 之值
                preference.setSummary(stringValue);
            }
            // Returning true lets every new value be saved.
            return true;
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
    }

    /** isValidFragment 允許的 fragment */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static abstract class SettingsHeaderFragment extends PreferenceFragment {}
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static abstract class SettingsPlaceholderFragment extends PreferenceFragment {}

    /**
     * A preference fragment for 資料同步設定.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DataSyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The XML must be inflated before the findPreference calls below.
            addPreferencesFromResource(R.xml.pref_data_sync);
            // Opts the fragment into options menu callbacks.
            setHasOptionsMenu(true);

            ArrayList<String> folderIds = MainActivity.folderIds;
            Map<String, String> imapNames = MainActivity.folderImapNames;
            Map<String, String> displayNames = MainActivity.folderDisplayNames;

            List<String> tl = new ArrayList<>();
            List<String> type = new ArrayList<>();

            // Only folders that have an IMAP name are listed, shown by display name and stored by
            // IMAP name. Ids a and b where only a has an IMAP name give one entry. With no known
            // folders, a single Inbox entry valued INBOX is used.
            if(folderIds.size() > 0) {
                for (String folderId : folderIds) {
                    if (imapNames.get(folderId) != null) {
                        tl.add(displayNames.get(folderId));
                        type.add(imapNames.get(folderId));
                    }
                }
            } else {
                tl.add("收信匣");
                type.add("INBOX");
            }

            // Entries and entry values are built in the same loop, so they stay the same length
            // and order.
            CharSequence title[] = tl.toArray(new CharSequence[tl.size()]);
            CharSequence types[] = type.toArray(new CharSequence[type.size()]);

            MultiSelectListPreference imapCheckFolders = (MultiSelectListPreference)findPreference("sync_check_message_folders");
            // Entries must be set before binding so the folder summary can map stored values to
            // display names.
            imapCheckFolders.setEntries(title);
            imapCheckFolders.setEntryValues(types);

            bindPreferenceBoolean(findPreference("sync_enable"));
            bindPreferenceString(findPreference("sync_frequency"));
            bindPreferenceBoolean(findPreference("sync_check_message"));
            bindPreferenceStringSet(findPreference("sync_check_message_folders"));

            // The offline address book rows stay only when accessOFFLINEDB is "1"; the default "0"
            // removes them.
            String accessOFFLINEDB = settingsStore.getString("accessOFFLINEDB", "0");

            PreferenceScreen ps = getPreferenceScreen();
            if(accessOFFLINEDB.equals("1")) {
                Preference db_info_check = getPreferenceManager().findPreference("sync_check_addressbook_db_info");
                Preference db_group_info_check = getPreferenceManager().findPreference("sync_check_addressbook_db_group_info");

                // Both database files are looked up in the directory that holds the app's
                // databases.
                String pathAbook = getActivity().getDatabasePath("addressbook.sqlite").getParent();
                String fileAbook = pathAbook + "/addressbook.sqlite";

                SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                File afile = new File(fileAbook);
                // A missing file removes its info row instead of showing a size.
                if(afile.exists()) {
                    Log.e(TAG, "通訊錄 大小: " + MainActivity.formatSize(afile.length(), true));
                    Date lastModified = new Date(afile.lastModified());
                    // The summary shows the formatted size and the last-modified time as
                    // yyyy-MM-dd HH:mm:ss.
                    db_info_check.setSummary("大小: " + MainActivity.formatSize(afile.length(), true) + ", 最後更新: " +sfd.format(lastModified));
                } else {
                    ps.removePreference(db_info_check);
                }
                fileAbook = pathAbook + "/addressbook_group.sqlite";
                afile = new File(fileAbook);
                if(afile.exists()) {
                    Log.e(TAG, "通訊錄群組 大小: " + MainActivity.formatSize(afile.length(), true));
                    Date lastModified = new Date(afile.lastModified());
                    db_group_info_check.setSummary("大小: " + MainActivity.formatSize(afile.length(), true) + ", 最後更新: " +sfd.format(lastModified));
                } else {
                    ps.removePreference(db_group_info_check);
                }
                // The checkbox is bound only in this branch, where it stays on screen.
                bindPreferenceBoolean(findPreference("sync_check_addressbook_db"));
            } else {
                // Without offline access the checkbox and both info rows are taken off the screen,
                // so none of them are bound.
                CheckBoxPreference cb = (CheckBoxPreference) findPreference("sync_check_addressbook_db");
                ps.removePreference(cb); // 主件不用出現

                Preference db_info_check = getPreferenceManager().findPreference("sync_check_addressbook_db_info");
                Preference db_group_info_check = getPreferenceManager().findPreference("sync_check_addressbook_db_group_info");

                ps.removePreference(db_info_check);  // 附加說明件不用出現
                ps.removePreference(db_group_info_check);  // 附加說明件不用出現
            }

            bindPreferenceBoolean(findPreference("sync_check_calendar"));

            // If the package lookup fails, the version summary stays empty.
            String ver = "";
            int verno = 0;

            try {
                // The fragment's own activity: a fragment restored in a new process is created
                // inside the activity's super.onCreate, before appContext is set.
                PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                ver = "版本: " + pi.versionName;
                verno = pi.versionCode;
                // The summary reads as the version name followed by the build number in
                // parentheses.
                ver += " (Build:" + verno + ")";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Preference appVersion = findPreference("app_version");
            appVersion.setSummary(ver);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                Log.e(TAG, "FRA HOME");
                // Up in the fragment starts a fresh SettingsActivity instead of finishing the
                // current one.
                startActivity(new Intent(getActivity(), SettingsActivity.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /** 是否為超大螢幕 */
    private static boolean isLargeScreen(Context context) {
        // Masks out the size bits of screenLayout; only XLARGE or larger passes.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    public boolean onIsMultiPane() {
        // Only extra-large screens get the two-pane layout.
        return isLargeScreen(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked on every creation, so the flag follows MainActivity's current setting.
        if(MainActivity.isScreenshotBlocked()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);  // 禁止螢幕截圖
        }

        enableUpNavigation();

        // The fragment fills the whole content area, so no layout resource is set. A new fragment
        // is committed on every onCreate, including recreation after rotation.
        PreferenceFragment pf = new DataSyncPreferenceFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                pf).commit();

        // Set last, after the fragment transaction has been committed.
        appContext = getApplicationContext();
    }

    /**
     * 顯示 ActionBar 的 '向上鍵'
     */
    private void enableUpNavigation() {
        ActionBar ab = getSupportActionBar();
        // The action bar can be null, so the Up arrow is enabled only when one exists.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * menu -> HOME
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up behaves like back: the same result code and flag reset, then the same slide-out
        // animation.
        if (id == android.R.id.home) {
            Log.e(TAG, "MAIN HOME");

            Intent intent = new Intent();
            setResult((settingsChanged) ? 10 : 11, intent);
            settingsChanged = false; // 偵測是否有設定異動

            finish();
            overridePendingTransition(R.anim.slide_stay, R.anim.slide_out);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
