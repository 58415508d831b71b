/*
 * Renders each SelectedItemDetails as a list row showing its bold first name and, unless hidden,
 * its stage names joined into one sentence, placed inline or on a second line by flags fixed at
 * construction.
 */
package com.raltario.android;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class SelectedItemAdapter extends BaseAdapter {

    private ArrayList<SelectedItemDetails> data;
    /**
     * The inflater of this adapter's own activity.
     */
    private LayoutInflater inflater=null;
    
    boolean hideStages;
    boolean multiLine;
    private int list_selector;
    
    /**
     * lstSelector is the drawable resource set as every row's background; multiLine moves stage
     * text from inline into the separate stage view.
     */
    public SelectedItemAdapter(Activity a, ArrayList<SelectedItemDetails> d, int lstSelector, boolean hideStages, boolean multiLine) {
        
    	data=d;

        list_selector = lstSelector;
        
        this.hideStages = hideStages;
    	this.multiLine = multiLine;
        
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        
        if(vi==null)
            vi = inflater.inflate(R.layout.selecteddetails, null);
        
        SelectedItemDetails item = data.get(position);
        
        String stagesStr = "";
        
        // Stages join in the map's iteration order, which is ascending keys for the TreeMap the
        // details constructors create; {1:"Seedling", 3:"Mature"} gives "Seedling, Mature." and an
        // empty map gives an empty string.
        for (Map.Entry<Integer, String> stage : item.stages.entrySet()) {
        	if (stagesStr != "") stagesStr += ", ";
        	stagesStr += stage.getValue();
        }
        if (stagesStr != "") stagesStr += ".";
        
        String htmlText = "<b>" + item.name1 + "</b>";
        // Inline mode gives, for example, "<b>Oat. </b><small>Seedling, Mature.</small>".
        if (!hideStages && !multiLine) {
        	htmlText = "<b>" + item.name1 + ". ";
        	htmlText = htmlText + "</b><small>"+ stagesStr +"</small>";
        }
        
        TextView name = (TextView)vi.findViewById(R.id.name);
        name.setText(Html.fromHtml(htmlText));
        
        // Both branches set visibility, so a reused row never keeps a stage line from an earlier
        // item.
        if (!hideStages && !stagesStr.isEmpty() && multiLine) {
        	((TextView)vi.findViewById(R.id.stagename)).setVisibility(View.VISIBLE);
            ((TextView)vi.findViewById(R.id.stagename)).setText(stagesStr);
        }
        else {
            ((TextView)vi.findViewById(R.id.stagename)).setVisibility(View.GONE);
        }
        
        vi.setBackgroundResource(list_selector);
        
        return vi;
    }
}
