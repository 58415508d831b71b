/*
 * Exercises the subscription flow against standin.WebServer and standin.PaymentService. It covers
 * the message shown when the weeds row is tapped without a current subscription, the purchase
 * form's checks, and what each payment answer stores in Settings. It also covers the manual key
 * dialog and the static CheckSubscription parser. PaymentService is reset before and after every
 * test so each test starts from that state. Settings.subscription and Settings.subscriptionKey are
 * static and are read straight after each action. Most tests reach home with launchAccepted, while
 * the parser and licensing tests only need launch.
 */
package com.raltario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings.Secure;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.PaymentService;
import standin.WebServer;

/** The subscription gate, the purchase and key dialogs, and the licence check. */
public class SubscriptionTest extends AppTest
{
    @Before
    public void startWeb() throws Exception
    {
        WebServer.start();
        PaymentService.reset();
    }

    @After
    public void unpaid()
    {
        PaymentService.reset();
    }

    void weeds()
    {
        ((ListView) current().getView().findViewById(R.id.homelist)).performItemClick(null, MainActivity.MAINMENU_HERBICIDE, 0);
        idle();
    }

    String message()
    {
        // Reads the information text of whichever dialog lastDialog returns for an empty tag.
        return text(lastDialog("").getView(), R.id.information);
    }

    /** Weeds, then Ok on the subscription message. */
    SubscriptionPurchaseDialog purchaseDialog()
    {
        weeds();
        click(lastDialog(""), R.id.button1);
        // The cast fails the test if Ok opened anything other than the purchase dialog.
        return (SubscriptionPurchaseDialog) lastDialog("");
    }

    void type(View root, int id, String value)
    {
        ((EditText) root.findViewById(id)).setText(value);
    }

    boolean shown(View root, int id)
    {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void noSubscriptionWeedsShowsMessageThenPurchase()
    {
        launchAccepted();
        weeds();
        assertEquals("You need to purchase a subscription before you can generate herbicide solutions and view weed information.", message());
        // button0 closes the message with nothing after it; on a second try button1 opens the
        // purchase dialog while HomeFragment stays current.
        click(lastDialog(""), R.id.button0);
        assertNull(lastDialog(""));

        weeds();
        click(lastDialog(""), R.id.button1);
        assertTrue(lastDialog("") instanceof SubscriptionPurchaseDialog);
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void purchaseChecksFormThenShowsUnpaidAnswer()
    {
        launchAccepted();
        SubscriptionPurchaseDialog purchase = purchaseDialog();
        View form = purchase.getView();
        // setDummyData fills every field so that it passes, which leaves only the name and email
        // set below to fail.
        purchase.setDummyData();
        type(form, R.id.name, "");
        type(form, R.id.email, "grower.example");
        click(purchase, R.id.btnPurchase);
        assertTrue(shown(form, R.id.nameValidation) && shown(form, R.id.emailValidation));
        for (int id : new int[] { R.id.cardTypeValidation, R.id.cardNameValidation, R.id.cardNumberValidation, R.id.cvvValidation, R.id.expiryValidation })
            assertFalse(shown(form, id));
        // No order reaches the payment service while any field fails.
        assertEquals(0, PaymentService.orders());

        type(form, R.id.name, "Jo Grower");
        type(form, R.id.email, "jo@grower.example");
        click(purchase, R.id.btnPurchase);
        assertFalse(shown(form, R.id.nameValidation) || shown(form, R.id.emailValidation));
        assertEquals(1, PaymentService.orders());
        // The order is form-encoded, so a space becomes + and @ becomes %40.
        assertTrue(PaymentService.lastOrder().contains("name=Jo+Grower&email=jo%40grower.example&cardtype=Visa"));
        assertEquals("The payment was not accepted: this payment service takes no payments.", message());
        // With the payment refused, the dialog stays open and the stored subscription stays empty.
        assertTrue(purchase.isAdded());
        assertEquals(Settings.SUBSCRIPTION_EMPTY, Settings.subscription);
        assertEquals("", Settings.subscriptionKey);
    }

    @Test
    public void formRulesFollowCardType()
    {
        launchAccepted();
        SubscriptionPurchaseDialog purchase = purchaseDialog();
        View form = purchase.getView();
        purchase.setDummyData();
        // Amex: 15 digits and a 4 digit CVV, so the Visa number and CVV are now wrong
        form.findViewById(R.id.btnAmex).performClick();
        // A two-digit year of 20 fails the expiry check, while 99 passes.
        type(form, R.id.expiryYear, "20");
        click(purchase, R.id.btnPurchase);
        assertTrue(shown(form, R.id.cardNumberValidation) && shown(form, R.id.cvvValidation) && shown(form, R.id.expiryValidation));
        // The number message names the digit count of the chosen card type.
        assertEquals("Enter the 15 digits of the card number", text(form, R.id.cardNumberValidation));

        // Changing only the fourth number field to three digits meets the 15-digit rule, and a
        // four-digit CVV meets the Amex rule.
        type(form, R.id.cardNumber4, "111");
        type(form, R.id.cvv, "1234");
        type(form, R.id.expiryYear, "99");
        click(purchase, R.id.btnPurchase);
        assertFalse(shown(form, R.id.cardNumberValidation) || shown(form, R.id.cvvValidation) || shown(form, R.id.expiryValidation));
        assertEquals(1, PaymentService.orders());
    }

    @Test
    public void paidAnswerStoresUnsignedKeyWhichCheckRefuses()
    {
        launchAccepted();
        SubscriptionPurchaseDialog purchase = purchaseDialog();
        purchase.setDummyData();
        // setPaid makes the payment service accept, so its answer carries a key.
        PaymentService.setPaid(true);
        click(purchase, R.id.btnPurchase);
        // The dialog closes and Settings stores the returned key, yet marks the subscription
        // invalid.
        assertFalse(purchase.isAdded());
        assertTrue(Settings.subscriptionKey.endsWith("-UNSIGNED"));
        assertEquals(Settings.SUBSCRIPTION_INVALID, Settings.subscription);
        assertTrue(message().contains("not valid on this device"));
        assertTrue(current() instanceof HomeFragment);
    }

    @Test
    public void updateSubscriptionMenuChecksAndClearsKey()
    {
        launchAccepted();
        activity.onOptionsItemSelected(MainActivity.menu.findItem(R.id.updatesubscription));
        idle();
        SubscriptionManualDialog manual = (SubscriptionManualDialog) lastDialog("");
        // The key is typed in two parts, and the stored key joins them with a hyphen, in the same
        // day-then-signature form CheckSubscription parses.
        type(manual.getView(), R.id.subscripionKey1, "20999");
        type(manual.getView(), R.id.subscripionKey2, "MEUCIQDmadeupkey");
        click(manual, R.id.btnOk);
        assertEquals("Your subscription key is invalid.\r\n\r\nPlease check that it was entered as it was given to you.", message());
        // An invalid key is still stored, so the next weeds tap reports an invalid subscription
        // rather than a missing one.
        assertEquals("20999-MEUCIQDmadeupkey", Settings.subscriptionKey);
        click(lastDialog(""), R.id.button0);
        weeds();
        assertTrue(message().startsWith("Your subscription is invalid."));
        click(lastDialog(""), R.id.button0);

        activity.onOptionsItemSelected(MainActivity.menu.findItem(R.id.updatesubscription));
        idle();
        manual = (SubscriptionManualDialog) lastDialog("");
        // Reopening the dialog fills the fields from the stored key.
        assertEquals("MEUCIQDmadeupkey", text(manual.getView(), R.id.subscripionKey2));
        // Blanking every key field and pressing Ok clears the subscription instead of checking an
        // empty key.
        for (int id : SubscriptionManualDialog.KEY_FIELDS)
            type(manual.getView(), id, "");
        click(manual, R.id.btnOk);
        assertEquals("Your subscription has been cleared.", message());
        assertEquals(Settings.SUBSCRIPTION_EMPTY, Settings.subscription);
        assertEquals("", Settings.subscriptionKey);
    }

    @Test
    public void nearExpiryOffersRenewalAndCurrentOpensCrops()
    {
        launchAccepted();
        subscribe(10);
        weeds();
        // With 10 days left the weeds tap asks about renewal; button0 declines it, and cancelling
        // the purchase form also leaves home current.
        assertEquals("Your subscription will expire in 10 days.\r\n\r\nDo you want to renew your subscription now?", message());
        click(lastDialog(""), R.id.button0);
        assertNull(lastDialog(""));
        assertTrue(current() instanceof HomeFragment);
        SubscriptionPurchaseDialog purchase = purchaseDialog();
        click(purchase, R.id.btnCancel);
        assertTrue(current() instanceof HomeFragment);

        subscribe(60);
        weeds();
        assertNull(lastDialog(""));
        // With 60 days left no message appears and the crops screen opens under the tag
        // cropsweeds.
        assertEquals("cropsweeds", current().getTag());
    }

    @Test
    public void checkSubscriptionRefusesMalformedKeys()
    {
        launch();
        for (String key : new String[] { "", "-", "nonsense", "20999", "20999-", "x20999-MEUCIQD", "20999-not*base64", "-20999-MEUCIQD", "20999-MEUCIQDAAAA" })
            assertEquals(key, 0L, (long) SubscriptionPurchaseDialog.CheckSubscription(key));
    }

    @Test
    public void checkSubscriptionRefusesKeyOfAnotherDevice() throws Exception
    {
        launch();
        // The device id is fixed first, and the signed text below uses a different id.
        Secure.putString(activity.getContentResolver(), Secure.ANDROID_ID, "1a2b3c4d5e6f7a8b");
        // A well-formed key, signed over another device's id. The vendor's private key is kept
        // nowhere, so the signer here is a throwaway one: the key is refused either way.
        long day = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis()) + 365;
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate());
        // SignedText builds the text a key signs from a device id and a day, and its bytes are
        // taken as UTF-8 before signing.
        signer.update(SubscriptionPurchaseDialog.SignedText("0123456789abcdef", day).getBytes("UTF-8"));
        // The key has the parsed shape: the day, a hyphen, then the DER-encoded ECDSA signature in
        // Base64 with no line breaks.
        String key = day + "-" + Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        assertEquals(0L, (long) SubscriptionPurchaseDialog.CheckSubscription(key));
        // setSubscription runs the same check and stores the invalid state along with the key.
        Settings.setSubscription(key);
        assertEquals(Settings.SUBSCRIPTION_INVALID, Settings.subscription);
    }

    @Test
    public void licensingTaskTakesLicenceServerRefusal()
    {
        launch();
        // execute starts the licensing task, and idle runs what it posts so that
        // MainActivity.validLicense is set before the assertion.
        new Licensing().execute(0);
        idle();
        assertFalse(MainActivity.validLicense);
    }
}
