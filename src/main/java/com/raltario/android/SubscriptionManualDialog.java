/*
 * Edits the stored subscription key as up to five "-"-separated groups. The fields start from
 * Settings.subscriptionKey; Ok joins the non-empty groups, hands the result to
 * Settings.setSubscription, and reports from Settings.subscription whether it is now empty, valid
 * or invalid. Only the valid outcome reaches the close listener, which is how
 * SubscriptionPurchaseDialog learns that a key entered here should close it too.
 */
package com.raltario.android;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.text.DateFormat;
import java.util.EventObject;

/**
 * Entry of a subscription key in five fields, joined by "-". An empty key clears the
 * subscription.
 */
public class SubscriptionManualDialog extends DialogFragment
{
    /**
     * The order of the ids is the order of the groups in the key; its length is also the split
     * limit below.
     */
    static final int[] KEY_FIELDS = { R.id.subscripionKey1, R.id.subscripionKey2, R.id.subscripionKey3, R.id.subscripionKey4, R.id.subscripionKey5 };

    View view;

    /**
     * Not saved with the fragment state, so a recreated dialog has none.
     */
    private EventClassListener closeListener = null;

    public SubscriptionManualDialog()
    {
        this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    /**
     * The listener is told 1 when Ok stored a valid key, and nothing otherwise.
     */
    public void setOnClose(EventClassListener listener)
    {
        closeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.subscriptionmanual, container, false);

        // Start with the key stored now; a recreated dialog keeps what was typed
        if (savedInstanceState == null)
        {
            // The limit of five leaves any further "-"s inside the fifth group; a key with fewer
            // groups fills only the first fields, and an empty key yields one empty group.
            String[] groups = Settings.subscriptionKey.split("-", KEY_FIELDS.length);
            for (int i = 0; i < groups.length; i++)
                ((EditText) view.findViewById(KEY_FIELDS[i])).setText(groups[i]);
        }

        ((Button) view.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String key = "";
                for (int id : KEY_FIELDS)
                {
                    String group = ((EditText) view.findViewById(id)).getText().toString().trim();
                    // Empty fields are skipped rather than kept as empty groups: "AB", "", "CD",
                    // "", "" gives "AB-CD", and all fields empty gives "", which clears the
                    // subscription.
                    if (!group.isEmpty()) key += (key.isEmpty() ? "" : "-") + group;
                }

                Settings.setSubscription(key);
                // The outcome below is read back from Settings.subscription, not from key, after
                // setSubscription has run.
                dismiss();

                if (Settings.subscription == Settings.SUBSCRIPTION_EMPTY)
                    MessageBox.show("Subscription", "Your subscription has been cleared.");
                else if (Settings.subscription == Settings.SUBSCRIPTION_VALID)
                    MessageBox.show("Subscription", "Your subscription key is valid until " + DateFormat.getDateInstance(DateFormat.LONG).format(Settings.expiryDate) + ".");
                else
                    MessageBox.show("Subscription", "Your subscription key is invalid.\r\n\r\nPlease check that it was entered as it was given to you.");

                // Called after dismiss, so the listener must not depend on this dialog still being
                // added.
                if (closeListener != null && Settings.subscription == Settings.SUBSCRIPTION_VALID)
                    closeListener.handleEventClassEvent(SubscriptionManualDialog.this, new EventObject(SubscriptionManualDialog.this), 1);
            }
        });

        ((Button) view.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return view;
    }
}
