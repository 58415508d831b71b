/*
 * Adapts a list of InformationDetails to rows of the informationdetails layout. A recycled row is
 * reused when the list passes one, and the position serves as the id.
 */
package com.raltario.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row per item with its image, its name in its colour and its description; used by the home
 * list and the information dialog.
 */
public class InformationAdapter extends BaseAdapter
{
    private ArrayList<InformationDetails> data;
    private LayoutInflater inflater;

    public InformationAdapter(Activity a, ArrayList<InformationDetails> d)
    {
        data = d;
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount()
    {
        return data.size();
    }

    public Object getItem(int position)
    {
        return data.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Every field is set on each call, so a recycled row shows nothing of its previous item.
        View vi = convertView;
        if (vi == null)
            vi = inflater.inflate(R.layout.informationdetails, parent, false);

        InformationDetails item = data.get(position);

        ImageView image = (ImageView)vi.findViewById(R.id.list_image);
        image.setImageResource(item.image);

        TextView name = (TextView)vi.findViewById(R.id.name);
        name.setText(item.name);
        // item.color is a colour resource id and is resolved here.
        name.setTextColor(vi.getResources().getColor(item.color));

        TextView description = (TextView)vi.findViewById(R.id.description);
        description.setText(item.description);
        // A null or empty description hides its view, so the row shrinks to the image and the
        // name.
        description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);

        return vi;
    }
}
