/*
 * Supplies a BaseAdapter that reports no rows and builds no views, and also acts as an
 * AdapterView.OnItemClickListener, so one object can be passed to both setAdapter and
 * setOnItemClickListener of a list.
 */
package com.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * An empty adapter (no rows) that subclasses fill in. It can also serve as its list's item click
 * listener; onItemClick does nothing here.
 */
public class ContentAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so they shift when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
