/*
 * Shows a non-cancelable dialog with a message, an optional cancel button, an indeterminate
 * spinner and a determinate progress bar. setText, setMax, setProgress, showSpinner and
 * hideSpinner all look up widgets in the inflated view, so they may only be called after
 * onCreateView. onActivityCreated replays the stored message, max and progress through them. The
 * fields mirror what is on screen and go through the saved-state bundle, and a cancel click
 * notifies every added listener with index 0.
 */
package com.raltario.android;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

public class ProgressDialog extends DialogFragment
{
   View view;

   /**
    * Per instance, as in MessageBox.
    */
   private List<EventClassListener> _listeners = new ArrayList<EventClassListener>();

   public synchronized void addEventListener(EventClassListener listener)
   { _listeners.add(listener); }

   public synchronized void removeEventListener(EventClassListener listener)
   { _listeners.remove(listener); }

   /**
    * A progress of -1 means there is no determinate value, and a max of 0 likewise keeps the bar
    * hidden.
    */
   String information = "";
   int progress = -1;
   int max = 0;
   boolean showcancel = false;
   boolean buttonenabled = true;
   boolean showspinner = true;

   // Constructors
   public ProgressDialog()
   {
      this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
      // The back key or a touch outside cannot close the dialog; only code dismisses it.
      this.setCancelable(false);
   }

   @SuppressLint("ValidFragment")
   public ProgressDialog(String information, boolean showcancel)
   {
      this();
      this.information = information;
      this.showcancel = showcancel;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      if (savedInstanceState != null)
      {
         // Restore previous state
         information = savedInstanceState.getString("information");
         progress = savedInstanceState.getInt("progress");
         max = savedInstanceState.getInt("max");
         showcancel = savedInstanceState.getBoolean("showcancel");
         buttonenabled = savedInstanceState.getBoolean("buttonenabled");
         showspinner = savedInstanceState.getBoolean("showspinner");
      }
   }

   public void setText(String information)
   {
      // A non-empty message gives the root view a white background once if it has none, while an
      // empty message leaves a spinner-only dialog transparent.
      if (!information.isEmpty() && view.getBackground() == null)
         view.setBackgroundResource(R.color.white);
      this.information = information;
      TextView txt = (TextView)view.findViewById(R.id.information);
      txt.setText(information);
   }

   public void setProgress(int progress)
   {
      this.progress = progress;
      // The root view and the bar are shown only once max is non-zero and progress is not -1. For
      // example, setMax(100) while progress is -1 leaves the bar hidden; setProgress(5) then shows
      // it and hides the spinner.
      if (view.getVisibility() != TextView.VISIBLE && max != 0 && progress != -1)
         view.setVisibility(TextView.VISIBLE);
      ProgressBar progressbar = (ProgressBar)view.findViewById(R.id.progressbar);
      if (progressbar.getVisibility() != TextView.VISIBLE && max != 0 && progress != -1)
      {
         progressbar.setVisibility(TextView.VISIBLE);
         hideSpinner();
      }
      else if (progressbar.getVisibility() != TextView.GONE && progress == -1)
         progressbar.setVisibility(TextView.GONE);
      progressbar.setProgress(progress);
      // Reapplies the spinner flag. Right after the bar first appears, hideSpinner has just
      // cleared the flag, so the spinner stays hidden. On restore, this brings back the saved
      // spinner state.
      if (showspinner)
         showSpinner();
      else
         hideSpinner();
   }

   public void setMax(int max)
   {
      this.max = max;
      // Uses the same show rule as setProgress, but unlike it never hides the bar when progress is
      // -1.
      if (view.getVisibility() != TextView.VISIBLE && max != 0 && progress != -1)
         view.setVisibility(TextView.VISIBLE);
      ProgressBar progressbar = (ProgressBar)view.findViewById(R.id.progressbar);
      if (progressbar.getVisibility() != TextView.VISIBLE && max != 0 && progress != -1)
      {
         progressbar.setVisibility(TextView.VISIBLE);
         hideSpinner();
      }
      progressbar.setMax(max);
   }

   public void hideSpinner()
   {
      ProgressBar spinner = (ProgressBar)view.findViewById(R.id.spinner);
      spinner.setVisibility(TextView.GONE);
      // The flag is kept so that setProgress and onSaveInstanceState can reapply the spinner state
      // later.
      showspinner = false;
   }

   public void showSpinner()
   {
      ProgressBar spinner = (ProgressBar)view.findViewById(R.id.spinner);
      spinner.setVisibility(TextView.VISIBLE);
      showspinner = true;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);

      view = inflater.inflate(R.layout.progress, container, false);
      // Buttons
      final Button button = (Button)view.findViewById(R.id.btnCancel);
      // The cancel button and its separator share one visibility.
      button.setVisibility(showcancel ? Button.VISIBLE : Button.GONE);
      View separator = view.findViewById(R.id.separator);
      separator.setVisibility(showcancel ? View.VISIBLE : View.GONE);
      button.setEnabled(buttonenabled);
      if (showcancel)
         button.setOnClickListener(new View.OnClickListener()
         {
            public void onClick(View v)
            {
               Button button = (Button)view.findViewById(R.id.btnCancel);
               // The button is disabled on the first click so repeated taps send no further
               // events, and the flag is saved so a recreated dialog keeps the button disabled.
               button.setEnabled(false);
               buttonenabled = false;
               for (Iterator<EventClassListener> i = _listeners.iterator(); i.hasNext(); )
                  i.next().handleEventClassEvent(this, new EventObject(this), 0);
            }
         });
      // With no message and no cancel button, the window background is made transparent so only
      // the spinner or bar shows.
      if (information.isEmpty() && !showcancel)
         getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

      return view;
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      outState.putString("information", information);
      outState.putInt("progress", progress);
      outState.putInt("max", max);
      outState.putBoolean("showcancel", showcancel);
      outState.putBoolean("buttonenabled", buttonenabled);
      outState.putBoolean("showspinner", showspinner);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      // Show, with the bar and spinner as they were before the dialog was recreated
      setText(information);
      setMax(max);
      setProgress(progress);
   }

   @Override
   public void onStart()
   {
      super.onStart();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
   }

}
