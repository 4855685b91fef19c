/*
 * Robolectric tests of the modes a merchant's app sets in Utils before starting InfoMain, each run
 * against a local gateway. In full-confirm and masked-card mode, InfoMain itself shows the order
 * and card, takes the password and finishes with the result in Utils.payResult. Refused orders and
 * malformed requests finish with an error code there instead.
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.widget.ImageButton;

import com.lanvilio.chinapay.activity.InfoMain;
import com.lanvilio.chinapay.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostModesTest extends PluginTestSupport {

    @Before
    public void gateway() throws Exception {
        startGateway("src/main/assets/chinapay_config.properties");
    }

    private static InfoMain start(String order, String orderKey) {
        return Robolectric.buildActivity(InfoMain.class, request(InfoMain.class, MERCHANT, order, orderKey, "mk-shop-0001")).setup().get();
    }

    /** The back button shows its placeholder art, not an empty button. */
    private static void assertBackShows(InfoMain info) {
        ImageButton back = view(info, "btn_back");
        assertTrue(back.getDrawable() instanceof GradientDrawable && back.getDrawable().getIntrinsicWidth() > 0);
    }

    private static void payWithPassword(InfoMain info, String okButton) throws InterruptedException {
        // Types the password through the plug-in's keyboard; a success leaves only respCode 0000,
        // without a description.
        type(info, "et_password", "654321", true);
        click(view(info, okButton));
        waitFor(info::isFinishing);
        assertEquals("<respCode>0000</respCode>", Utils.payResult);
    }

    @Test
    public void fullConfirmShowsTheOrderAndCardAndHandsTheResultBack() throws Exception {
        Utils.fullConfirmMode = true;
        InfoMain info = start("20261216000004", "OK0004");
        // Waits for the order check to finish before reading the filled views.
        waitFor(() -> !info.progressDialog.isShowing());
        assertEquals("示例商城", text(info, "merchant_name"));
        assertEquals("20261216000004", text(info, "order_num"));
        assertEquals("赵六", text(info, "holder_name"));
        assertEquals("建设银行信用卡(贷记卡)", text(info, "card_type"));
        // The card is shown by its last four digits only.
        assertEquals("尾号7665", text(info, "card_num"));
        assertBackShows(info);
        assertNull("the running InfoMain shows the order; none is started", shadowOf(info).peekNextStartedActivity());
        payWithPassword(info, "btn_submit");
    }

    @Test
    public void maskedCardShowsFirstAndLastFourDigits() throws Exception {
        Utils.maskedCardMode = true;
        InfoMain info = start("20261216000004", "OK0004");
        // This mode uses its own progress dialog and its own OK button.
        waitFor(() -> !info.maskedModeProgressDialog.isShowing());
        // Only the first four and last four digits are shown; the rest are masked with asterisks.
        assertEquals("6222***********7665", text(info, "card_num"));
        assertBackShows(info);
        payWithPassword(info, "btn_ok");
    }

    @Test
    public void fullConfirmRefusesAPaymentOrderWith9906() throws Exception {
        Utils.fullConfirmMode = true;
        InfoMain info = start("20261216000001", "OK0001");
        // The refusal waits in a dialog; pressing OK stores 9906 and finishes the screen.
        waitFor(PluginTestSupport::dialogShowing);
        pressOk();
        assertEquals("<respCode>9906</respCode><respDesc>不支持申购操作</respDesc>", Utils.payResult);
        assertTrue(info.isFinishing());
    }

    @Test
    public void fullConfirmRefusesARequestWithoutOrderTimeWith9905() {
        Utils.fullConfirmMode = true;
        // The request carries no merchantOrderTime, so the check fails during setup.
        Robolectric.buildActivity(InfoMain.class, requestXml(InfoMain.class,
                "<merchantId>" + MERCHANT + "</merchantId><merchantOrderId>20261216000004</merchantOrderId><orderKey>OK0004</orderKey><sign>s</sign>"))
                .setup();
        // The dialog joins the description and the missing-field detail with a full-width comma,
        // while payResult keeps only the description.
        assertEquals("非法调用，订单时间为空", dialogMessage());
        pressOk();
        assertEquals("<respCode>9905</respCode><respDesc>非法调用</respDesc>", Utils.payResult);
    }
}
