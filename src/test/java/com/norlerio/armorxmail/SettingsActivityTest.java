/*
 * Drives SettingsActivity as a user reaches it from MainActivity's bottom navigation, over three
 * visits built from the same intent. The first visit checks the summaries and the folder entries
 * taken from the account, and leaving with nothing changed gives result code 11. The second visit
 * turns sync on and picks a frequency, and leaving gives 10. The third saves state, clears the
 * static appContext field by reflection and restores, and the version summary must still be shown.
 * The helpers screen and click idle the main looper so changes have run before anything is read.
 */
package com.norlerio.armorxmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.activity.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void syncSettingsFromTheMailboxReportChanges() throws Exception {
        try (StubServer server = StubServer.start()) {
            StubServer.loginAs(server, "alice@example.test", "alice-pass");
            // folderIds is static and keeps values from earlier tests, so it is cleared before
            // MainActivity loads the account's folders. The wait then needs it refilled.
            MainActivity.folderIds.clear();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            StubServer.waitFor(() -> MainActivity.folderIds.size() > 0);
            ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_settings);
            // Selecting the settings tab is expected to start SettingsActivity for a result, and
            // its intent is reused for every visit.
            ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(SettingsActivity.class.getName(), open.intent.getComponent().getClassName());

            // first visit: the account's folders, alice's address-book cache switch (no cache file yet), nothing changed
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
            PreferenceFragment screen = screen(settings);
            assertEquals("5 分鐘", screen.findPreference("sync_frequency").getSummary());
            MultiSelectListPreference folders = (MultiSelectListPreference) screen.findPreference("sync_check_message_folders");
            List<String> titles = new ArrayList<>();
            for (CharSequence t : folders.getEntries()) {
                titles.add(t.toString());
            }
            assertEquals("[收件匣, 寄件備份, 草稿, 垃圾桶, 垃圾郵件, 專案]", titles.toString());
            assertEquals("收件匣", folders.getSummary());
            assertNotNull(screen.findPreference("sync_check_addressbook_db"));
            assertNull(screen.findPreference("sync_check_addressbook_db_info"));
            assertEquals("版本: 1.4.5 (Build:47)", screen.findPreference("app_version").getSummary());
            settings.onBackPressed();
            // Result code 11 marks a visit that changed nothing, and 10 below marks one that did.
            assertEquals(11, shadowOf(settings).getResultCode());

            // second visit: switch sync on and pick another frequency; the summaries follow
            settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup().get();
            screen = screen(settings);
            click(screen, "sync_enable");
            assertEquals("true", screen.findPreference("sync_enable").getSummary());
            click(screen, "sync_frequency");
            // clickOnItem(2) picks the third entry, whose stored value is 900: 900 seconds, shown
            // as 15 分鐘. Idling lets the dialog's choice reach the preference.
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("15 分鐘", screen.findPreference("sync_frequency").getSummary());
            assertEquals("900", ((ListPreference) screen.findPreference("sync_frequency")).getValue());
            settings.onBackPressed();
            assertEquals(10, shadowOf(settings).getResultCode());

            // the system restores the screen in a new process, where the class's static context is not set yet
            ActivityController<SettingsActivity> shown = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup();
            Bundle state = new Bundle();
            shown.saveInstanceState(state);
            // appContext is a private static field, so reflection opens it, and set with a null
            // target writes the static value.
            Field context = SettingsActivity.class.getDeclaredField("appContext");
            context.setAccessible(true);
            context.set(null, null);
            // setup(state) recreates the activity from the saved bundle, as the system does when
            // it restores a screen.
            settings = Robolectric.buildActivity(SettingsActivity.class, open.intent).setup(state).get();
            assertEquals("版本: 1.4.5 (Build:47)", screen(settings).findPreference("app_version").getSummary());
        }
    }

    /**
     * Idles first so the PreferenceFragment the activity places in android.R.id.content is
     * attached before it is looked up.
     */
    private static PreferenceFragment screen(SettingsActivity settings) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with this key, as the user does. */
    private static void click(PreferenceFragment screen, String key) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the Preference objects themselves, so comparing by identity
            // finds the row, and performItemClick runs the click a tap would. An unknown key
            // clicks nothing.
            if (list.getAdapter().getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
