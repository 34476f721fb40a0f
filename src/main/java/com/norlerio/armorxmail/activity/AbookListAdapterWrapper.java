/*
 * ListAdapter decorator that forwards every call to the wrapped adapter unchanged, except getView,
 * which restyles each row. Rows are treated as TextViews. Text auto-sizes between 6 and 16 dp on
 * API 26 and later and is fixed at 16 sp before that. The row whose position equals the selected
 * index of the current book is coloured blue, and every other row black. Selection state is read
 * from static fields of AbookActivity, so the colouring follows the current book each time rows
 * are redrawn.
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

class AbookListAdapterWrapper implements ListAdapter
{
    final ListAdapter wrappedAdapter;

    AbookListAdapterWrapper(com.norlerio.armorxmail.activity.AbookActivity.BookSelector selector, ListAdapter adapter)
    {
        this.wrappedAdapter = adapter;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return this.wrappedAdapter.areAllItemsEnabled();
    }

    public int getCount()
    {
        return this.wrappedAdapter.getCount();
    }

    public Object getItem(int position)
    {
        return this.wrappedAdapter.getItem(position);
    }

    public long getItemId(int position)
    {
        return this.wrappedAdapter.getItemId(position);
    }

    public int getItemViewType(int position)
    {
        return this.wrappedAdapter.getItemViewType(position);
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The wrapped adapter still handles view recycling. The cast requires it to return
        // TextView rows, otherwise a ClassCastException is thrown here.
        View v = this.wrappedAdapter.getView(position, convertView, parent);
        TextView tv = ((TextView) v);
        // Uniform auto-size is only available from API 26 (O); older devices get a plain fixed
        // size.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            tv.setAutoSizeTextTypeUniformWithConfiguration(6, 16, 1, TypedValue.COMPLEX_UNIT_DIP);
        } else {
            tv.setTextSize(16);
        }
        // 目前選取的通訊錄項目以藍色標示
        if (AbookActivity.currentBook.equals("user") ? AbookActivity.userSelectedIndex.equals(position) : AbookActivity.ldapSelectedIndex.equals(position)) {
            // Both branches set a colour because a recycled row would otherwise keep the blue of
            // an earlier selection.
            tv.setTextColor(Color.BLUE);
        } else {
            tv.setTextColor(Color.BLACK);
        }
        return v;
    }

    public int getViewTypeCount()
    {
        return this.wrappedAdapter.getViewTypeCount();
    }

    public boolean hasStableIds()
    {
        return this.wrappedAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty()
    {
        return this.wrappedAdapter.isEmpty();
    }

    @Override
    public boolean isEnabled(int position)
    {
        return this.wrappedAdapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        this.wrappedAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        this.wrappedAdapter.unregisterDataSetObserver(observer);
    }
}
