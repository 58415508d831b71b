/*
 * Lets the user check the stages of an item through the adapter held in
 * MainActivity.stagesAdapter, which it reuses rather than creates, so the item and its current
 * selection come from whatever set that static field. Checking a box already changes the item's
 * stages. Ok only adds a call to every registered listener with flag 0 before dismissing. The
 * title colour is a resource id given to the constructor and kept in the saved state, since a
 * recreated fragment is built through the no-argument constructor.
 */
package com.raltario.android;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * The stages of the item in MainActivity.stagesAdapter, to check and uncheck. Ok tells the
 * listeners (event type 0) and closes; Cancel only closes, so the selection stays as it was. The
 * listeners are not kept when the dialog is recreated: the list that opened it adds its own again.
 */
public class StagesDialog extends DialogFragment
{
    /**
     * A colour resource id, resolved through getResources in onCreateView; 0 until the constructor
     * sets it or onCreate restores it.
     */
    int color;
    View view;

    private List<EventClassListener> _listeners = new ArrayList<EventClassListener>();

    public StagesDialog()
    {
        this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    @SuppressLint("ValidFragment")
    public StagesDialog(int color)
    {
        // Chains to the default constructor so the no-title style applies here too.
        this();
        this.color = color;
    }

    public synchronized void addEventListener(EventClassListener listener)
    {
        _listeners.add(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restored here, before onCreateView reads it for the title.
        if (savedInstanceState != null)
            color = savedInstanceState.getInt("color");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // A new process has no item to edit
        if (MainActivity.stagesAdapter == null)
        {
            // Returning null right after dismiss keeps the code below from reading the null
            // adapter.
            dismiss();
            return null;
        }

        view = inflater.inflate(R.layout.stages, container, false);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(MainActivity.stagesAdapter.item.name1);
        title.setTextColor(getResources().getColor(color));
        ((TextView)view.findViewById(R.id.subtitle)).setText(MainActivity.stagesAdapter.item.name2);

        ((ListView)view.findViewById(R.id.list)).setAdapter(MainActivity.stagesAdapter);

        ((Button)view.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Each listener gets this dialog as source and flag 0; their boolean results are
                // ignored.
                for (EventClassListener listener : _listeners)
                    listener.handleEventClassEvent(StagesDialog.this, new EventObject(StagesDialog.this), 0);
                // Dismissed only after the listeners have run, so they are called while the dialog
                // is still added.
                dismiss();
            }
        });

        ((Button)view.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back under the same "color" key in onCreate.
        outState.putInt("color", color);
    }
}
