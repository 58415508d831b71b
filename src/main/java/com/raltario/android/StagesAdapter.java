package com.raltario.android;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

// SKELETON: to be written
public class StagesAdapter extends BaseAdapter
{
    public StagesAdapter(Activity a, SelectedItemDetails item, ArrayList<String> stageNames, int listSelector)
    {
    }
    public int getCount() { return 0; }
    public Object getItem(int position) { return position; }
    public long getItemId(int position) { return position; }
    public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
