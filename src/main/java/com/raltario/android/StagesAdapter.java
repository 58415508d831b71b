/*
 * Shows one check box per stage name and keeps item.stages in step with them. getView ticks each
 * row's box when its position is a key in item.stages, and the box's listener puts or removes that
 * position with its name as the user toggles it. The adapter writes straight into the
 * SelectedItemDetails it was given, so whoever holds that item sees every change at once, before
 * any dialog is confirmed.
 */
package com.raltario.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * A check box per stage of the item. Checking stage i puts i and its name into item.stages,
 * unchecking removes it; index i is stage i + 1 in the data.
 */
public class StagesAdapter extends BaseAdapter
{
    /**
     * Shared with the caller; its stages map, keyed by list position, is the only state the check
     * boxes change.
     */
    SelectedItemDetails item;
    private ArrayList<String> stageNames;
    /**
     * A drawable resource id laid as the background of every row, recycled or newly inflated.
     */
    private int listSelector;

    public StagesAdapter(Activity a, SelectedItemDetails item, ArrayList<String> stageNames, int listSelector)
    {
        this.item = item;
        this.stageNames = stageNames;
        this.listSelector = listSelector;
    }

    public int getCount()
    {
        return stageNames.size();
    }

    public Object getItem(int position)
    {
        return stageNames.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        // Inflated from the list's own context: the adapter outlives the activity when the dialog
        // is recreated
        if (vi == null)
            vi = LayoutInflater.from(parent.getContext()).inflate(R.layout.stagesdetails, parent, false);

        CheckBox selected = (CheckBox)vi.findViewById(R.id.selected);
        // A recycled row still has the listener of its last stage
        selected.setOnCheckedChangeListener(null);
        selected.setText(stageNames.get(position));
        // With the old listener gone, this setChecked cannot put or remove the stage of the row's
        // previous position; the int position is boxed to the map key.
        selected.setChecked(item.stages.containsKey(position));
        // position is final, so each new listener writes only its own row: checking row 2 puts key
        // 2 with stageNames.get(2), unchecking removes key 2.
        selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                    item.stages.put(position, stageNames.get(position));
                else
                    item.stages.remove(position);
            }
        });

        vi.setBackgroundResource(listSelector);

        return vi;
    }
}
