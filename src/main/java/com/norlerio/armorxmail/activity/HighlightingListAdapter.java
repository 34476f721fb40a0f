/*
 * ListAdapter wrapper that forwards every call to the wrapped adapter and changes only getView.
 * Each row is restyled as a TextView: auto-sized 6 to 16 dip text on Android O and later, fixed
 * size 16 before that. Rows are black by default and blue when their folder matches the activity's
 * current IMAP name.
 */
package com.norlerio.armorxmail.activity;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

/**
 * 標註目前資料夾的顏色
 */
class HighlightingListAdapter implements ListAdapter {
    private MainActivity.MainActivityListHandler owner;
    /**
     * The wrapped adapter must produce TextView rows, or the casts in getView fail.
     */
    private ListAdapter adapter;

    HighlightingListAdapter(MainActivity.MainActivityListHandler owner, ListAdapter adapter) {
        this.owner = owner;
        this.adapter = adapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int i) {
        return adapter.isEnabled(i);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int i) {
        return adapter.getItem(i);
    }

    @Override
    public long getItemId(int i) {
        return adapter.getItemId(i);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = this.adapter.getView(i, view, viewGroup);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((TextView) view).setAutoSizeTextTypeUniformWithConfiguration(6, 16, 1, TypedValue.COMPLEX_UNIT_DIP);
        } else {
            ((TextView) view).setTextSize(16);
        }
        ((TextView) view).setTextColor(Color.BLACK);
        // Row i is looked up in folderMaps at the same index, so the list must be in folderMaps
        // order and no longer than it; each map holds one display name to folder id.
        for (String displayName : this.owner.activity.folderMaps.get(i).keySet()) {
            // The id is turned into an IMAP name through the static folderImapNames. For example,
            // a map {Inbox: 3} with folderImapNames 3 -> INBOX turns the row blue when
            // currentImapName is INBOX.
            String imapName = MainActivity.folderImapNames.get(this.owner.activity.folderMaps.get(i).get(displayName));
            if (this.owner.activity.currentImapName != null && imapName != null) {
                if (this.owner.activity.currentImapName.equals(imapName)) {
                    ((TextView) view).setTextColor(Color.BLUE);
                }
            }
        }
        return view;
    }

    @Override
    public int getItemViewType(int i) {
        return this.adapter.getItemViewType(i);
    }

    @Override
    public int getViewTypeCount() {
        return this.adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return this.adapter.isEmpty();
    }
}
