/*
 * Collects buyer and card details, checks them locally, and posts them as a form to PAYMENT_URL in
 * a background task whose two-line reply is handled by Answer. A PAID reply stores the issued key
 * through Settings.setSubscription, sets closeResult to 1 and dismisses; the enter-key button
 * opens SubscriptionManualDialog and closes this dialog the same way when a valid key is entered
 * there. onDismiss then passes closeResult to the close listener once. The static helpers verify a
 * key's EC signature over this device's ANDROID_ID and expiry day.
 */
package com.raltario.android;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.EventObject;
import java.util.concurrent.TimeUnit;

/**
 * Purchase form for a subscription. The order goes to the vendor's payment service, whose answer
 * is PAID with the issued key or UNPAID with the reason, one per line.
 */
public class SubscriptionPurchaseDialog extends DialogFragment
{
    static final String PAYMENT_URL = "http://www.cropguide.example/subscription/purchase";

    View view;

    /**
     * True once Purchase has been pressed, so the validation texts are shown again after
     * recreation.
     */
    boolean validated = false;

    /**
     * Told to the close listener when the dialog closes: 1 after a paid purchase, otherwise 0.
     */
    int closeResult = 0;

    /**
     * Cleared in onDismiss after one call and not saved, so it is told at most once per instance.
     */
    private EventClassListener closeListener = null;

    public SubscriptionPurchaseDialog()
    {
        this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    /**
     * A key is the expiry day (days since 1 January 1970) and the vendor's signature over this
     * device's ANDROID_ID and that day, in base64, joined by "-" (the signature may be split by
     * further "-"s).
     * @return The expiry in ms for a key signed for this device, otherwise 0.
     */
    public static Long CheckSubscription(String key)
    {
        try
        {
            // The first part is the day count and the rest are joined back without their "-"s,
            // e.g. "19000-Ab-Cd" gives day 19000 and signature "AbCd"; an empty key fails in
            // parseLong and ends in the catch.
            String[] parts = key.trim().split("-");
            long expiryDay = Long.parseLong(parts[0]);
            String signature = "";
            for (int i = 1; i < parts.length; i++) signature += parts[i];

            // The verifying key is the licensepublickey string resource, base64 of an
            // X.509-encoded EC public key; MainActivity.context must be set.
            PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(MainActivity.context.getString(R.string.licensepublickey), Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            // The signed text is built from this device's id, so a key signed for another device
            // fails verify.
            verifier.update(SignedText(AndroidId(), expiryDay).getBytes("UTF-8"));

            // A day of 0 or less or an empty signature is refused; malformed base64 or signatures
            // throw into the catch, all giving 0. Day 19000 passes as 19000 × 86,400,000 =
            // 1,641,600,000,000 ms.
            if (expiryDay > 0 && !signature.isEmpty() && verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
                return TimeUnit.DAYS.toMillis(expiryDay);
        }
        catch (Exception e)
        {
        }
        return 0L;
    }

    /**
     * @return This device's ANDROID_ID, or "" where the device has none.
     */
    static String AndroidId()
    {
        // Uses MainActivity.context, so it needs that field set like CheckSubscription does.
        String androidId = Secure.getString(MainActivity.context.getContentResolver(), Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * The text the vendor signs for a key.
     */
    static String SignedText(String androidId, long expiryDay)
    {
        // E.g. id "abc" and day 19000 give "abc:19000"; whatever signs keys must sign exactly this
        // form.
        return androidId + ":" + expiryDay;
    }

    /**
     * Making a key needs the vendor's private key, which is not part of this application.
     * @return "" always.
     */
    public static String GenerateLicense(String androidId, long expiryDay)
    {
        return "";
    }

    /**
     * Replaces the listener told how the dialog closed.
     */
    public void setOnClose(EventClassListener listener)
    {
        closeListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both are back before onCreateView and onViewStateRestored, so the validation texts can
        // be shown again.
        if (savedInstanceState != null)
        {
            validated = savedInstanceState.getBoolean("validated");
            closeResult = savedInstanceState.getInt("closeResult");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.subscriptionpurchase, container, false);

        // The card images pick their card type like the radio buttons beside them

        final RadioButton rbVisa = (RadioButton) view.findViewById(R.id.rbVisa);
        final RadioButton rbMastercard = (RadioButton) view.findViewById(R.id.rbMastercard);
        final RadioButton rbAmex = (RadioButton) view.findViewById(R.id.rbAmex);

        ((ImageButton) view.findViewById(R.id.btnVisa)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                rbVisa.setChecked(true);
            }
        });
        ((ImageButton) view.findViewById(R.id.btnMastercard)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                rbMastercard.setChecked(true);
            }
        });
        ((ImageButton) view.findViewById(R.id.btnAmex)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                rbAmex.setChecked(true);
            }
        });

        ((Button) view.findViewById(R.id.btnPurchase)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Set before Validate so a failed attempt keeps its messages after recreation.
                validated = true;
                // Purchase runs only when every field passed.
                if (Validate()) Purchase();
            }
        });

        ((Button) view.findViewById(R.id.btnEnterKey)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // A valid key entered there closes this dialog as a purchase would
                SubscriptionManualDialog manualDialog = new SubscriptionManualDialog();
                manualDialog.setOnClose(new EventClassListener()
                {
                    public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                    {
                        // isAdded guards against this dialog having been closed while the key
                        // dialog was open; closeResult is set before dismiss so onDismiss reports
                        // 1.
                        if (flags == 1 && isAdded())
                        {
                            closeResult = 1;
                            dismiss();
                        }
                        return true;
                    }
                });
                manualDialog.show(getFragmentManager(), "");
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

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // The fields have their text back by now
        if (validated) Validate();
    }

    String text(int id)
    {
        // Trimmed, so spaces around a group do not count against its digit length.
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    boolean checked(int id)
    {
        return ((RadioButton) view.findViewById(id)).isChecked();
    }

    /**
     * Shows the validation text of each field that is wrong and hides the others.
     * @return True when every field is right.
     */
    boolean Validate()
    {
        boolean amex = checked(R.id.rbAmex);
        // Amex takes 15 digits and a 4-digit CVV; Visa, Mastercard or no choice at all use 16 and
        // 3.
        int numberLength = amex ? 15 : 16;
        int cvvLength = amex ? 4 : 3;
        // The four groups are joined without separators, so only their total length and digits
        // matter to the pattern below.
        String number = text(R.id.cardNumber1) + text(R.id.cardNumber2) + text(R.id.cardNumber3) + text(R.id.cardNumber4);

        boolean expiryRight = false;
        try
        {
            // Two digits each, as printed on the card
            int month = Integer.parseInt(text(R.id.expiryMonth));
            // "27" reads as 2027; an empty or non-numeric field throws and leaves expiryRight
            // false.
            int year = 2000 + Integer.parseInt(text(R.id.expiryYear));

            // The card is good until the end of its expiry month
            Calendar now = Calendar.getInstance();
            // Calendar.MONTH is zero-based, hence the + 1: a card showing month 3 of the current
            // year gives year × 12 + 3 on both sides and passes, and from the next month it fails.
            expiryRight = month >= 1 && month <= 12 && year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        }
        catch (Exception e)
        {
        }

        ((TextView) view.findViewById(R.id.cardNumberValidation)).setText("Enter the " + numberLength + " digits of the card number");
        ((TextView) view.findViewById(R.id.cvvValidation)).setText("Enter the " + cvvLength + " digit CVV");

        // Single & rather than && so every Show runs and each field's message is set even after an
        // earlier field fails.
        return
            Show(R.id.nameValidation, !text(R.id.name).isEmpty()) &
            Show(R.id.emailValidation, text(R.id.email).contains("@")) &
            Show(R.id.cardTypeValidation, checked(R.id.rbVisa) || checked(R.id.rbMastercard) || amex) &
            Show(R.id.cardNameValidation, !text(R.id.cardName).isEmpty()) &
            Show(R.id.cardNumberValidation, number.matches("[0-9]{" + numberLength + "}")) &
            Show(R.id.cvvValidation, text(R.id.cvv).matches("[0-9]{" + cvvLength + "}")) &
            Show(R.id.expiryValidation, expiryRight);
    }

    boolean Show(int validationId, boolean right)
    {
        // GONE rather than INVISIBLE, so the message of a right field takes no space.
        view.findViewById(validationId).setVisibility(right ? View.GONE : View.VISIBLE);
        return right;
    }

    String cardType()
    {
        // Falls back to "Amex" when neither other button is checked; Purchase is only reached
        // after Validate required one of the three.
        return checked(R.id.rbVisa) ? "Visa" : checked(R.id.rbMastercard) ? "Mastercard" : "Amex";
    }

    /**
     * Sends the order off the UI thread and shows the payment service's answer.
     */
    void Purchase()
    {
        final String order;
        try
        {
            // The free-text fields are URL-encoded; card type, number and CVV go as they are, the
            // number and CVV having passed Validate's digit patterns.
            order =
                "deviceid=" + URLEncoder.encode(AndroidId(), "UTF-8") +
                "&name=" + URLEncoder.encode(text(R.id.name), "UTF-8") +
                "&email=" + URLEncoder.encode(text(R.id.email), "UTF-8") +
                "&cardtype=" + cardType() +
                "&cardname=" + URLEncoder.encode(text(R.id.cardName), "UTF-8") +
                "&cardnumber=" + text(R.id.cardNumber1) + text(R.id.cardNumber2) + text(R.id.cardNumber3) + text(R.id.cardNumber4) +
                "&cvv=" + text(R.id.cvv) +
                "&expirymonth=" + text(R.id.expiryMonth) +
                "&expiryyear=" + text(R.id.expiryYear);
        }
        catch (Exception e)
        {
            // An encoding failure returns with no request and no message.
            return;
        }

        new Initialise()
        {
            @Override
            protected String doInBackground(String... sUrl)
            {
                try
                {
                    // Runs on the worker thread; both timeouts use MainActivity.readTimeout, in
                    // milliseconds as HttpURLConnection takes them.
                    HttpURLConnection connection = (HttpURLConnection) new URL(PAYMENT_URL).openConnection();
                    connection.setConnectTimeout(MainActivity.readTimeout);
                    connection.setReadTimeout(MainActivity.readTimeout);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream output = connection.getOutputStream();
                    output.write(order.getBytes("UTF-8"));
                    // The body is written and closed before getInputStream, which completes the
                    // request and waits for the reply.
                    output.close();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    String status = reader.readLine();
                    String detail = reader.readLine();
                    reader.close();
                    // Only the first two lines are read; a missing second line becomes "", and a
                    // missing first line becomes the text "null", which Answer treats as not paid.
                    return status + "\n" + (detail == null ? "" : detail);
                }
                catch (Exception e)
                {
                    // Any failure, including a timeout or an HTTP error status thrown by
                    // getInputStream, gives null, which Answer reports as unreachable.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String answer)
            {
                super.onPostExecute(answer);
                // Runs on the UI thread, so Answer can show message boxes and dismiss.
                Answer(answer);
            }
        }.execute();
    }

    /**
     * @param answer The service's status and key or reason, or null when it could not be reached.
     */
    void Answer(String answer)
    {
        if (answer == null)
        {
            MessageBox.show("Subscription", "The payment service could not be reached.\r\n\r\nPlease check your internet connection and try again.");
            return;
        }

        // The limit of 2 keeps everything after the first line together; doInBackground always
        // adds "\n", so lines has two entries.
        String[] lines = answer.split("\n", 2);
        if (lines[0].equals("PAID"))
        {
            // The issued key goes through the same storage as a manually entered one, and the
            // outcome is read back from Settings.subscription.
            Settings.setSubscription(lines[1].trim());

            if (Settings.subscription == Settings.SUBSCRIPTION_VALID)
                MessageBox.show("Subscription", "Thank you for your purchase.\r\n\r\nYour subscription is valid until " + DateFormat.getDateInstance(DateFormat.LONG).format(Settings.expiryDate) + ".");
            else
                MessageBox.show("Subscription", "Thank you for your purchase.\r\n\r\nThe subscription key issued is not valid on this device. Please contact us by e-mail at contactus@cropguide.example.");

            // Set on every PAID reply, whether or not the key checks out on this device.
            closeResult = 1;
            // The reply can arrive after the dialog has been closed or recreated, hence the
            // isAdded check.
            if (isAdded()) dismiss();
        }
        else
        {
            // The service's reason is shown when it sent a non-empty one.
            MessageBox.show("Subscription", lines.length > 1 && !lines[1].isEmpty() ? lines[1] : "The payment was not accepted.");
        }
    }

    /**
     * Fills the form with a made-up test card.
     */
    public void setDummyData()
    {
        ((EditText) view.findViewById(R.id.name)).setText("Test User");
        ((EditText) view.findViewById(R.id.email)).setText("test@cropguide.example");
        ((RadioButton) view.findViewById(R.id.rbVisa)).setChecked(true);
        ((EditText) view.findViewById(R.id.cardName)).setText("TEST USER");
        ((EditText) view.findViewById(R.id.cardNumber1)).setText("4111");
        ((EditText) view.findViewById(R.id.cardNumber2)).setText("1111");
        ((EditText) view.findViewById(R.id.cardNumber3)).setText("1111");
        ((EditText) view.findViewById(R.id.cardNumber4)).setText("1111");
        ((EditText) view.findViewById(R.id.cvv)).setText("123");
        ((EditText) view.findViewById(R.id.expiryMonth)).setText("12");
        ((EditText) view.findViewById(R.id.expiryYear)).setText(String.format("%02d", (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100));
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Not when the dialog is only being recreated
        if (closeListener != null && !(getActivity() != null && getActivity().isChangingConfigurations()))
        {
            // The field is cleared before the call, so a second onDismiss cannot report again.
            EventClassListener listener = closeListener;
            closeListener = null;
            listener.handleEventClassEvent(this, new EventObject(this), closeResult);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("validated", validated);
        // Kept so a dialog recreated after a PAID reply still has 1 to report when it closes.
        outState.putInt("closeResult", closeResult);
    }
}
