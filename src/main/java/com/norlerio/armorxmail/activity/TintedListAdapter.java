/*
 * Wraps a ListAdapter and forwards each call to it unchanged, except getView. There each row view
 * is cast to TextView, sized for the Android version, and coloured blue when its position equals
 * the compose activity's selected group index, black otherwise.
 */
package com.norlerio.armorxmail.activity;

import android.database.DataSetObserver;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

class TintedListAdapter implements ListAdapter {

    final ListAdapter delegate;

    /**
     * The listener argument is not stored; only the delegate is kept.
     */
    TintedListAdapter(ListDialogShowListener listener, ListAdapter delegate) {
        this.delegate = delegate;
    }

    public boolean areAllItemsEnabled() {
        return this.delegate.areAllItemsEnabled();
    }

    public int getCount() {
        return this.delegate.getCount();
    }

    public Object getItem(int position) {
        return this.delegate.getItem(position);
    }

    public long getItemId(int position) {
        return this.delegate.getItemId(position);
    }

    public int getItemViewType(int position) {
        return this.delegate.getItemViewType(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = this.delegate.getView(position, convertView, parent);
        // The cast requires the delegate's row view to be a TextView itself; any other view type
        // throws ClassCastException.
        TextView textView = (TextView) view;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the text auto-sizes uniformly from 6 to 16 in steps of 1, in dp
            // (unit 1 is TypedValue.COMPLEX_UNIT_DIP). Older versions use a fixed 16 sp.
            textView.setAutoSizeTextTypeUniformWithConfiguration(6, 16, 1, 1);
        } else {
            textView.setTextSize(16.0F);
        }

        // highlight the currently selected group
        textView.setTextColor(MailComposeActivity.groupIndex.equals(position) ? -16776961 : -16777216);
        return view;
    }

    public int getViewTypeCount() {
        return this.delegate.getViewTypeCount();
    }

    public boolean hasStableIds() {
        return this.delegate.hasStableIds();
    }

    public boolean isEmpty() {
        return this.delegate.isEmpty();
    }

    public boolean isEnabled(int position) {
        return this.delegate.isEnabled(position);
    }

    /**
     * Observers register on the delegate directly, so its data changes refresh the list without
     * passing through this wrapper.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        this.delegate.registerDataSetObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.delegate.unregisterDataSetObserver(observer);
    }
}
