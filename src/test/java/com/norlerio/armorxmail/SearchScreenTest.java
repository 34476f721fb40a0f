/*
 * Checks two screens. Clicking the search action in a logged-in MainActivity starts
 * SearchableActivity, which must hold a SearchFragment in its container. FolderActivity must build
 * a toolbar menu whose items have fixed ids and titles, and this part runs after the server is
 * closed, so it needs no server.
 */
package com.norlerio.armorxmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.norlerio.armorxmail.activity.FolderActivity;
import com.norlerio.armorxmail.activity.MainActivity;
import com.norlerio.armorxmail.activity.SearchableActivity;
import com.norlerio.armorxmail.activity.search.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    @Test
    public void searchOpensFromMailboxWithItsFragmentAndFolderActivityBuildsItsMenu() throws Exception {
        try (StubServer server = StubServer.start()) {
            StubServer.loginAs(server, "alice@example.test", "alice-pass");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(main).clickMenuItem(R.id.action_search);
            // The click only records the started intent. Building SearchableActivity from that
            // intent repeats the launch.
            Intent search = shadowOf(main).getNextStartedActivity();
            SearchableActivity a = Robolectric.buildActivity(SearchableActivity.class, search).setup().get();
            assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment);
        }

        FolderActivity folders = Robolectric.buildActivity(FolderActivity.class).setup().get();
        // Advances the main looper's clock by 100 ms, so work posted with up to that delay runs
        // before the menu is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Menu menu = ((Toolbar) folders.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertEquals("Option1", menu.findItem(0).getTitle().toString());
        // Item 3 holds a submenu whose item 5 is read, so the ids run across the menu and its
        // submenu.
        assertEquals("SubOption2", menu.findItem(3).getSubMenu().findItem(5).getTitle().toString());
    }
}
