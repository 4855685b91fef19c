package com.lanvilio.chinapay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvilio.chinapay.activity.InfoMain;
import com.lanvilio.chinapay.activity.Initialize;
import com.lanvilio.chinapay.activity.ResultInfo;
import com.lanvilio.chinapay.util.Utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubGateway;

/** What the tests share: the merchant's request, the stand-in gateway, waiting and clicking. */
public abstract class PluginTestSupport {
    protected static final String MERCHANT = "898000000000001";
    protected static final String TIME = "20261216103000";
    protected StubGateway gateway;

    protected void startGateway(String config) throws Exception {
        gateway = StubGateway.start(Paths.get(config), Paths.get("stubs/gateway-data.txt"));
    }

    @After
    public void stopGateway() {
        if (gateway != null) {
            gateway.stop();
        }
        Utils.fullConfirmMode = false;
        Utils.maskedCardMode = false;
        Utils.quickSecurePay = false;
    }

    /** The extra "xml" that a merchant's app sends for one of the stand-in's orders, signed with its merchant key. */
    protected static Intent request(Class<? extends Activity> start, String merchant, String order, String orderKey, String merchantKey) {
        String sign = Utils.digest(merchant + order + TIME + orderKey + merchantKey);
        return requestXml(start, "<merchantId>" + merchant + "</merchantId><merchantOrderId>" + order + "</merchantOrderId>"
                + "<merchantOrderTime>" + TIME + "</merchantOrderTime><orderKey>" + orderKey + "</orderKey><sign>" + sign + "</sign>");
    }

    protected static Intent requestXml(Class<? extends Activity> start, String fields) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CpPay application=\"Pay.Req\">" + fields + "</CpPay>";
        return new Intent(RuntimeEnvironment.getApplication(), start)
                .putExtra("xml", Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** Starts Initialize as the merchant's app does and follows it to the info screen. */
    protected static InfoMain openInfo(String order, String orderKey) throws InterruptedException {
        Initialize start = Robolectric.buildActivity(Initialize.class, request(Initialize.class, MERCHANT, order, orderKey, "mk-shop-0001")).setup().get();
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(InfoMain.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    protected static <T extends View> T view(Activity screen, String id) {
        return screen.findViewById(Utils.getResourceId(Utils.packageName, "id", id));
    }

    protected static String text(Activity screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /** Opens the plug-in's keyboard from a password or CVN2 button and types the digits; OK unless told not to. */
    protected static Dialog type(Activity screen, String button, String digits, boolean ok) {
        click(view(screen, button));
        Dialog keyboard = ShadowDialog.getLatestDialog();
        for (char digit : digits.toCharArray()) {
            keyboard.findViewById(Utils.getResourceId(Utils.packageName, "id", "key_" + digit)).performClick();
        }
        if (ok) {
            keyboard.findViewById(Utils.getResourceId(Utils.packageName, "id", "key_ok")).performClick();
        }
        return keyboard;
    }

    /** Presses OK on the info screen and follows the payment to the result screen. */
    protected static ResultInfo pay(InfoMain info) throws InterruptedException {
        click(view(info, "btn_ok"));
        waitFor(() -> shadowOf(info).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ResultInfo.class, shadowOf(info).getNextStartedActivity()).setup().get();
    }

    /** Runs the main looper until the condition holds; the gateway's answers come on other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A click as a person makes it, well after the one before. */
    protected static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    protected static void pressOk() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An AlertDialog other than a progress dialog is showing. */
    protected static boolean dialogShowing() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing();
    }
}
