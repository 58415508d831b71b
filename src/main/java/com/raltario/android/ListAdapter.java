package com.raltario.android;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

// SKELETON: to be written
public class ListAdapter extends ArrayAdapter<ListItem>
{
    public ListAdapter(Context context, int textViewResourceId, ArrayList<ListItem> items, int rowLayout, int selector1, int selector2, int selector3, int selector4)
    {
        super(context, textViewResourceId, items);
    }
}
