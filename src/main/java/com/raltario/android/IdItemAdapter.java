/*
 * Adapts a list of IdGroup objects to an expandable list: each group row summarises its answered
 * items, and each child row is either a numeric entry field or a three-state check image. Edits to
 * numeric fields are written straight into the IdItem and then call notifyDataSetChanged, which
 * redraws the list and calls the listener set by setOnValuesChanged. The adapter keeps the
 * caller's list by reference, so the IdItem objects changed here are the caller's own.
 */
package com.raltario.android;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class IdItemAdapter extends BaseExpandableListAdapter implements java.io.Serializable
{

	private static final long serialVersionUID = 2631534782470419545L;
	/**
	 * Read on every call, so changes the caller makes show after notifyDataSetChanged.
	 */
	ArrayList<IdGroup> items;
	Activity activity;
	/**
	 * The inflater of this adapter's own activity.
	 */
	LayoutInflater inflater = null;
	
	public IdItemAdapter(Activity activity, ArrayList<IdGroup> items) 
	{
		super();
		this.items = items;
  		this.activity = activity;
  		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  	}
	private List<EventClassListener> _listeners = new ArrayList<EventClassListener>(); 
	
	synchronized public void setOnValuesChanged(EventClassListener toAdd )
	{
		// Replaces any earlier listener, so at most one is kept.
		_listeners.removeAll(_listeners);
		_listeners.add(toAdd);
	} 

   @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
   {
       final IdItem item = (IdItem) getChild(groupPosition, childPosition);
       // convertView is not reused because the layout depends on whether the item is numeric, and
       // a recycled view could be of the other kind.
       View view = inflater.inflate(item.numeric ? R.layout.idvalueitem : R.layout.idcheckitem, null);
       
       TextView title = (TextView)view.findViewById(R.id.title);
       title.setText(item.title);
       
       if (item.numeric)
       {
           final EditText edit = (EditText)view.findViewById(R.id.edit);
           // -1 means no value and shows as an empty field; other values are shown as whole
           // numbers, e.g. 12.0 shows as 12.
           edit.setText(item.value == -1 ? "" : String.valueOf((int) item.value));
       	   edit.setOnEditorActionListener
       	   (
       		new EditText.OnEditorActionListener() 
			{
       			@Override
       			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
       			{
       				try
       				{
       					// Empty text stores -1. Text that isn't an integer, e.g. "12.5", also
       					// stores -1, notifies and consumes the action. On success it returns
       					// false, so the default editor action still runs.
       					item.value = edit.getText().toString().isEmpty() ? -1 : Integer.parseInt(edit.getText().toString());
       					notifyDataSetChanged();	
       				}
       				catch (Exception ex)
       				{
       					item.value = -1;
       					notifyDataSetChanged();
       					return true;
       				}
       				
       	            return false;
       	        }
       	    }
       	    );
       }
       else
       {
    	   // Check states are 0 unchecked, 1 intermediate and 2 checked; any other value leaves
    	   // the image as inflated.
    	   switch ((int)item.value)
           {
    		   case 0:
    			   ((ImageView) view.findViewById(R.id.image)).setImageDrawable(activity.getResources().getDrawable(R.drawable.unchecked));
    			   break;
    		   case 1:
    			   ((ImageView) view.findViewById(R.id.image)).setImageDrawable(activity.getResources().getDrawable(R.drawable.intermediate));
    			   break;
    		   case 2:
    			   ((ImageView) view.findViewById(R.id.image)).setImageDrawable(activity.getResources().getDrawable(R.drawable.checked));
    			   break;
           }
       }
       
       // An icon of 0, from numeric items or unmatched titles, leaves the layout's default image.
       if (item.icon > 0)
       {
           ((ImageView) view.findViewById(R.id.icon)).setImageResource(item.icon); 
       }
       return view;
    }
   
   
   @Override
	public void notifyDataSetChanged()
   {
	    super.notifyDataSetChanged();
	    // Listeners run after the base notification and always receive 0 as the button argument.
	    for (EventClassListener a : _listeners) 
	    {
	   	 	a.handleEventClassEvent(this, new EventObject(this), 0);
	    }
   }

   @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        View vi = convertView;
        // Group rows share one layout, so a recycled row can be reused as is.
        if(convertView == null)
        {
            vi = inflater.inflate(R.layout.idgroup, null);
        }
            
        TextView tvTitle = (TextView)vi.findViewById(R.id.title);
        tvTitle.setText(((IdGroup) getGroup(groupPosition)).group + " " + ((IdGroup) getGroup(groupPosition)).subgroup);

        String title = "";
        // Builds a summary of the group's answers, e.g. numeric Length at 12, Hairy at 0 and Lobed
        // at 2 give "Length is 12mm, Not Hairy, Lobed"; unset numbers and intermediate items are
        // left out.
        for (int childPosition = 0; childPosition < getChildrenCount(groupPosition); childPosition++)
        {
	        final IdItem item = (IdItem) getChild(groupPosition, childPosition);
	        if (item.numeric)
	        {
		        if (item.value != -1)
		        {
		        	title += (title.isEmpty() ? "" : ", ") + item.title + " is " + String.valueOf((int) item.value) + "mm";
		        }
	        }
	        else
	        {
		  	      if (item.value == 0)
			      {
		  	    	  title += (title.isEmpty() ? "" : ", ") + "Not " + item.title;
			      }
			      else if (item.value == 2)
			      {
			    	  title += (title.isEmpty() ? "" : ", ") + item.title;
			      }
	        }
        }
        
        TextView tvSelected = (TextView)vi.findViewById(R.id.selected);
        tvSelected.setText(title);
        
        vi.setBackgroundResource(R.drawable.list_selector_home);
        return vi;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) 
    {
    	return items.get(groupPosition).values.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) 
    {
        return items.get(groupPosition).values.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are positions, so they stay meaningful only while groups and items keep their order.
        return true;
    }

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
