/*
 * ListAdapter wrapper that forwards every call to the wrapped adapter and alters only getView. It
 * colors the row matching MailComposeActivity.addressBookMode blue and every other row black.
 */
package com.norlerio.armorxmail.activity;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

class PriorityHighlightListAdapter implements ListAdapter {
    private ListAdapter adapter;

    PriorityHighlightListAdapter(PriorityDialogShowListener owner, ListAdapter adapter) {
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
        // The cast assumes TextView rows. addressBookMode must be non-null here, or equals throws.
        TextView textView = (TextView) view;
        // 標註目前選擇的項目
        if ((MailComposeActivity.addressBookMode.equals("1") && i == 0) || (MailComposeActivity.addressBookMode.equals("2") && i == 1) || (MailComposeActivity.addressBookMode.equals("3") && i == 2)) {
            // Modes "1", "2" and "3" select rows 0, 1 and 2, the same indexes
            // ComposePriorityListener maps from; e.g. mode "2" makes row 1 blue, and any row past
            // index 2 is black.
            textView.setTextColor(Color.BLUE);
        } else {
            // Black is set explicitly because a recycled row view may still carry blue from an
            // earlier position.
            textView.setTextColor(Color.BLACK);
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
