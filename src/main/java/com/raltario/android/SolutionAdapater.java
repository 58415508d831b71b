/*
 * Fills one row per SolutionItem with its names, active, rainfastness, withholding, application
 * and comment text, plus label and trial rates and costs formatted for display. Rows are inflated
 * once and reused, and each call rewrites every view. The warning message and background given to
 * the constructor are the same on every row.
 */
package com.raltario.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SolutionAdapater extends BaseAdapter {

    private Activity activity;
    private ArrayList<SelectedItemDetails> data;
    private LayoutInflater inflater=null;

    private int resource;
    String warningMessage;
    int background;

    int solutionType; 
    ArrayList<SolutionItem> solutions;
    
    public SolutionAdapater(Activity a, ArrayList<SolutionItem> solutions, int lstSelector, String warningMessage, int background, int solutionType) {
        activity = a;
        this.solutions = solutions;
        this.warningMessage = warningMessage;
        this.background = background;
        this.solutionType = solutionType;
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    }

    public int getCount() {
        return solutions.size();
    }

    public Object getItem(int position) {
        // Returns the SolutionItem itself, while getItemId is just the position.
        return solutions.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        if(v == null) {            
            v = inflater.inflate(R.layout.solutiondetails, null); 
        }

        SolutionItem solution = solutions.get(position);
        
        TextView name1 = (TextView)v.findViewById(R.id.name1);
        name1.setText(solution.name1);
        
        TextView name2 = (TextView)v.findViewById(R.id.name2);
        name2.setText(solution.name2);
        
        TextView active = (TextView)v.findViewById(R.id.active);
        active.setText(solution.active);
        
        TextView rainfastness = (TextView)v.findViewById(R.id.rainfastness);
        rainfastness.setText(solution.rainfastness);
        
        TextView withholding  = (TextView)v.findViewById(R.id.withholding);
        withholding.setText(solution.withholding);
        
        TextView application = (TextView)v.findViewById(R.id.application);
        application.setText(solution.application);
        
        TextView comments = (TextView)v.findViewById(R.id.comments);
        comments.setText(solution.comments);
        
        TextView labelrate = (TextView)v.findViewById(R.id.labelrate);
        // A zero minimum label rate shows "N.R."; otherwise the row shows the minimum alone when
        // it equals the maximum, or "min-max" when they differ.
        labelrate.setText(solution.minLabel == 0 ? "N.R." : String.valueOf(solution.minLabel) + (solution.minLabel == solution.maxLabel ? "" : ("-" + String.valueOf(solution.maxLabel))));
        
        TextView trialrate = (TextView)v.findViewById(R.id.trialrate);
        // A zero trial rate shows "N.R." for both the trial rate and the trial cost.
        trialrate.setText(solution.trial == 0 ? "N.R." : String.valueOf(solution.trial));
        
        TextView labelcost = (TextView)v.findViewById(R.id.labelcost);
        // Costs follow the rates: they show "N.R." when the minimum label rate is zero, and a cost
        // range only when the rates differ, so equal rates show only the minimum cost even if the
        // costs differ. %.2f turns 12.5 and 20 into "12.50-20.00", using the default locale's
        // decimal separator.
        labelcost.setText(solution.minLabel == 0 ? "N.R." : (String.format("%.2f", solution.minLabelCost) + (solution.minLabel == solution.maxLabel ? "" : ("-" + String.format("%.2f", solution.maxLabelCost)))));
        
        TextView trialcost = (TextView)v.findViewById(R.id.trialcost);
        trialcost.setText(solution.trial == 0 ? "N.R." : String.format("%.2f", solution.trialCost));
        
        TextView warning = (TextView)v.findViewById(R.id.warningmessage);
        warning.setText(warningMessage);
        
        v.setBackgroundResource(background);
        
        return v;
    }
}
