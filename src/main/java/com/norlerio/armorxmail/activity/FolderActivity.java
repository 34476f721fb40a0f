/*
 * Sets up an activity with no layout and an empty swipe-to-refresh callback. When the menu is
 * created, it inflates mail_folder_menu and then adds three plain items with ids 0 to 2, plus a
 * sub-menu with id 3 that holds two items with ids 4 and 5, each with a keyboard shortcut. The
 * class does not handle item selection, so choosing these items only triggers the default
 * handling.
 */
package com.norlerio.armorxmail.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.SubMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norlerio.armorxmail.R;

public class FolderActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private String TAG = FolderActivity.class.getSimpleName();

    @Override
    public void onRefresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Logs the menu object before any items are added to it.
        Log.e(TAG, String.valueOf(menu));
        getMenuInflater().inflate(R.menu.mail_folder_menu, menu);

        // Add some items to the new menu
        menu.add(0, 0, 0, "Option1")
                .setShortcut('3', 'c');
        menu.add(0, 1, 0, "Option2")
                .setShortcut('3', 'c');
        menu.add(0, 2, 0, "Option3")
                .setShortcut('4', 's');

        // Create and add a sub menu
        SubMenu subMenu = menu.addSubMenu(0, 3, 0, "SubMenu");
        // The sub-menu items take ids 4 and 5, continuing after the parent's ids 0 to 3 so that no
        // id is shared.
        subMenu.add(0, 4, 0, "SubOption1")
                .setShortcut('5', 'z');
        subMenu.add(0, 5, 0, "SubOption2")
                .setShortcut('5', 'z');

        // true to show the menu
        return true;
    }

}
