/*
 * Rebuilds the navigation drawer's folder entries from a JSON array of folders and runs as a
 * Runnable. Both submenus are cleared first. A first pass records each folder's id, IMAP name and
 * display name in MainActivity's static collections and the activity's folderMaps, and adds
 * drafts, sent, junk and trash folders to the system submenu. A second pass adds folders typed
 * "normal" to the main submenu. The folder whose id equals currentFolderId is checked, and
 * selectFolder runs last.
 */
package com.norlerio.armorxmail.activity;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.norlerio.armorxmail.R;
import com.google.android.material.navigation.NavigationView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 依資料夾清單重建側邊欄的資料夾選單
 */
class FolderMenuUpdater implements Runnable {
    JSONArray folders;
    private MainActivity.FolderMenuLoader holder;

    FolderMenuUpdater(MainActivity.FolderMenuLoader holder, JSONArray folders) {
        this.holder = holder;
        this.folders = folders;
    }

    public void run() {

        View navigationRoot = holder.activity.findViewById(R.id.nav_view_calendar);
        Menu rootMenu = ((NavigationView) navigationRoot).getMenu();
        MenuItem fMenu = rootMenu.findItem(R.id.drawerMenu);
        SubMenu menu = fMenu.getSubMenu();
        // Clearing both submenus before adding stops repeated runs from stacking duplicate menu
        // items.
        menu.clear();

        rootMenu = ((NavigationView) navigationRoot).getMenu();
        fMenu = rootMenu.findItem(R.id.drawerSystemMenu);
        SubMenu menusys = fMenu.getSubMenu();
        menusys.clear();

        for (int i = 0; i < this.folders.length(); i++) {
            JSONObject item;
            String folderImapName = "", folderDisplayName, folderType;
            Integer folderId = null;
            try {
                item = folders.getJSONObject(i);
                // getInt throws JSONException when id is missing or not numeric, which skips only
                // this folder; optString does not throw for missing names or types.
                folderId = item.getInt("id");
                folderDisplayName = item.optString("displayname");
                folderImapName = item.optString("imapname");
                folderType = item.optString("type");
                MainActivity.folderIds.add(String.valueOf(folderId));
                MainActivity.folderImapNames.put(String.valueOf(folderId), folderImapName);
                MainActivity.folderDisplayNames.put(String.valueOf(folderId), folderDisplayName);
                // A fresh single-entry map is built for each folder, so folderMaps gets one
                // display-name-to-id map per folder in array order, which HighlightingListAdapter
                // reads by row position.
                holder.activity.folderNameToId = new HashMap<String, String>();
                holder.activity.folderNameToId.put(folderDisplayName, String.valueOf(folderId));
                holder.activity.folderMaps.add(holder.activity.folderNameToId);
                Boolean isCurrentFolder = false;
                // The check is String equality, so folder id 7 matches only when currentFolderId
                // is the string "7".
                if (String.valueOf(folderId).equals(holder.activity.currentFolderId)) {
                    isCurrentFolder = true;
                }

                // Types other than these four add nothing to the system submenu.
                switch (folderType) {
                    case ("drafts"):
                        menusys.add(Menu.NONE, folderId, Menu.NONE, folderDisplayName).setIcon(R.drawable.ic_folder_drafts_black).setChecked(isCurrentFolder);
                        break;
                    case ("sent"):
                        menusys.add(Menu.NONE, folderId, Menu.NONE, folderDisplayName).setIcon(R.drawable.ic_folder_sent_black).setChecked(isCurrentFolder);
                        break;
                    case ("junk"):
                        menusys.add(Menu.NONE, folderId, Menu.NONE, folderDisplayName).setIcon(R.drawable.ic_folder_junk_black).setChecked(isCurrentFolder);
                        break;
                    case ("trash"):
                        menusys.add(Menu.NONE, folderId, Menu.NONE, folderDisplayName).setIcon(R.drawable.ic_folder_trash_black).setChecked(isCurrentFolder);
                        break;
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The second pass rereads the same array and applies the same checked rule, but adds only
        // normal folders to the main submenu.
        for (int i = 0; i < this.folders.length(); i++) {
            JSONObject item;
            String folderName, folderType;
            Integer folderId = null;
            try {
                item = folders.getJSONObject(i);
                folderId = item.getInt("id");
                folderName = item.optString("displayname");
                folderType = item.optString("type");
                Boolean isCurrentFolder = false;
                if (String.valueOf(folderId).equals(holder.activity.currentFolderId)) {
                    isCurrentFolder = true;
                }
                if (folderType.equals("normal")) {
                    menu.add(Menu.NONE, folderId, Menu.NONE, folderName).setIcon(R.drawable.ic_folder_open_black).setChecked(isCurrentFolder);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // selectFolder runs after both submenus are filled, so the menu item for currentFolderId
        // already exists if the array contained it.
        holder.activity.selectFolder(holder.activity.currentFolderId);
    }
}
