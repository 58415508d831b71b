/*
 * Shows a modal dialog with an optional title, a plain or HTML message and up to three buttons,
 * and hides each part whose text is empty. The static show overloads fill in defaults and hand a
 * new instance to the activity's fragment manager. onCreateView builds the widgets from the
 * fields. Each button click passes the button index 0, 1 or 2 to the registered listener, which
 * can ask for the dialog to be dismissed. All eight settings are written to the saved-state bundle
 * and read back in onCreate, so a dialog the framework recreates through the no-argument
 * constructor shows the same content.
 */
package com.raltario.android;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

public class MessageBox extends DialogFragment
{
   String title;
   String information;
   /**
    * Labels of the three buttons; an empty label makes that button GONE in onCreateView, and none
    * may be null because each is tested with isEmpty there.
    */
   String button0;
   String button1;
   String button2;
   /**
    * cancelable is applied through setCancelable in onCreate; closeOnClick is the starting value
    * of every click's dismiss decision.
    */
   boolean cancelable;
   boolean hasLinks;
   boolean closeOnClick;

   View view;

   /**
    * Defaults to a single "Ok" button, a cancelable dialog, a plain-text message and dismissal on
    * click.
    */
   static void show(String title, String information)
   { show(title, information, "Ok", "", "", true, false); }

   static void show(String title, String information,
                    String button0, String button1, String button2,
                    boolean cancelable, boolean hasLinks)
   { show(title, information, button0, button1, button2, cancelable, hasLinks, true); }

   static void show(String title, String information,
                    String button0, String button1, String button2,
                    boolean cancelable, boolean hasLinks, boolean closeOnClick)
   {
      // Needs MainActivity.activity to hold the activity whose fragment manager will host the
      // dialog.
      MessageBox messagebox = new MessageBox(title, information, button0, button1, button2, cancelable, hasLinks, closeOnClick);
      messagebox.show(MainActivity.activity.getFragmentManager(), "");
   }

   /**
    * Per instance, so a listener set for one dialog is not told of another's buttons.
    */
   private List<EventClassListener> buttonlistener = new ArrayList<EventClassListener>();

   /**
    * Clearing the list before adding means at most one listener is registered, and a later call
    * replaces the earlier one.
    */
   public synchronized void setButtonEventListener(EventClassListener listener)
   {
      buttonlistener.removeAll(buttonlistener);
      buttonlistener.add(listener);
   }

   // Constructors
   public MessageBox()
   { this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog); }

   /**
    * Calls the no-argument constructor first so the no-title dialog style is set before the fields
    * are filled.
    */
   @SuppressLint("ValidFragment")
   public MessageBox(String title, String information,
                     String button0, String button1, String button2,
                     boolean cancelable, boolean hasLinks, boolean closeOnClick)
   {
      this();
      this.title = title;
      this.information = information;
      this.button0 = button0;
      this.button1 = button1;
      this.button2 = button2;
      this.cancelable = cancelable;
      this.hasLinks = hasLinks;
      this.closeOnClick = closeOnClick;
   }

   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The bundle is non-null only when the dialog is being recreated; its values replace the
      // fields, and setCancelable below then uses the restored flag.
      if (savedInstanceState != null)
      {
         // Restore previous state
         title = savedInstanceState.getString("title");
         information = savedInstanceState.getString("information");
         button0 = savedInstanceState.getString("button0");
         button1 = savedInstanceState.getString("button1");
         button2 = savedInstanceState.getString("button2");
         cancelable = savedInstanceState.getBoolean("cancelable");
         hasLinks = savedInstanceState.getBoolean("hasLinks");
         closeOnClick = savedInstanceState.getBoolean("closeOnClick");
      }

      setCancelable(cancelable);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);

      view = inflater.inflate(R.layout.messagebox, container, false);

      TextView tvTitle = (TextView)view.findViewById(R.id.title);
      View separator = view.findViewById(R.id.separator);
      final TextView tvInformation = (TextView)view.findViewById(R.id.information);
      final Button btn0 = (Button)view.findViewById(R.id.button0);
      final Button btn1 = (Button)view.findViewById(R.id.button1);
      final Button btn2 = (Button)view.findViewById(R.id.button2);

      // An empty title removes the title view from the layout entirely rather than leaving a blank
      // line.
      tvTitle.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
      tvTitle.setText(title);

      // The separator appears only when both title and message are shown; for example, a title
      // with an empty message hides it.
      separator.setVisibility((title.isEmpty() || information.isEmpty()) ? View.GONE : View.VISIBLE);

      tvInformation.setVisibility(information.isEmpty() ? View.GONE : View.VISIBLE);
      // With hasLinks, the message is parsed as HTML, and LinkMovementMethod makes taps on its
      // anchors open the links; without it, any markup is shown as literal text.
      if (hasLinks)
      {
         tvInformation.setText(Html.fromHtml(information));
         tvInformation.setMovementMethod(LinkMovementMethod.getInstance());
         tvInformation.setLinksClickable(true);
      }
      else
         tvInformation.setText(information);

      btn0.setVisibility(button0.isEmpty() ? View.GONE : View.VISIBLE);
      btn0.setText(button0);
      btn0.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            // The dismiss decision starts from closeOnClick, and any listener returning true
            // forces dismissal, so a listener cannot keep the dialog open when closeOnClick is
            // true. For example, with closeOnClick false, a listener that returns true for index 0
            // dismisses the dialog, and one that returns false leaves it open.
            boolean close = closeOnClick;
            for (Iterator<EventClassListener> i = buttonlistener.iterator(); i.hasNext(); )
               if (i.next().handleEventClassEvent(this, new EventObject(this), 0))
                  close = true;
            if (close)
               MessageBox.this.dismiss();
         }
      });

      btn1.setVisibility(button1.isEmpty() ? View.GONE : View.VISIBLE);
      btn1.setText(button1);
      btn1.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            // Same decision as the first button, reported with index 1.
            boolean close = closeOnClick;
            for (Iterator<EventClassListener> i = buttonlistener.iterator(); i.hasNext(); )
               if (i.next().handleEventClassEvent(this, new EventObject(this), 1))
                  close = true;
            if (close)
               MessageBox.this.dismiss();
         }
      });

      btn2.setVisibility(button2.isEmpty() ? View.GONE : View.VISIBLE);
      btn2.setText(button2);
      btn2.setOnClickListener(new View.OnClickListener()
      {
         public void onClick(View v)
         {
            // Same decision again, reported with index 2.
            boolean close = closeOnClick;
            for (Iterator<EventClassListener> i = buttonlistener.iterator(); i.hasNext(); )
               if (i.next().handleEventClassEvent(this, new EventObject(this), 2))
                  close = true;
            if (close)
               MessageBox.this.dismiss();
         }
      });

      return view;
   }

   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // These keys must match the ones read in onCreate, or a recreated dialog loses that setting.
      outState.putString("title", title);
      outState.putString("information", information);
      outState.putString("button0", button0);
      outState.putString("button1", button1);
      outState.putString("button2", button2);
      outState.putBoolean("cancelable", cancelable);
      outState.putBoolean("hasLinks", hasLinks);
      outState.putBoolean("closeOnClick", closeOnClick);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
   }
}
