/*
 * Checks two failures Initialize reports without a gateway answer: a request with no merchantId,
 * and nothing listening at the configured address, since neither test starts StubGateway.
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvilio.chinapay.activity.Initialize;
import com.lanvilio.chinapay.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest extends PluginTestSupport {

    @Test
    public void missingMerchantIdShows9905AndOkHandsItBack() {
        Initialize screen = Robolectric.buildActivity(Initialize.class, requestXml(Initialize.class,
                "<merchantOrderId>1</merchantOrderId><merchantOrderTime>" + TIME + "</merchantOrderTime><orderKey>k</orderKey><sign>s</sign>"))
                .setup().get();
        // The dialog is read right after setup, with no waitFor, so the missing merchant is
        // reported while the activity is being created.
        assertEquals("非法调用，商户号为空", dialogMessage());
        pressOk();
        assertEquals("<respCode>9905</respCode><respDesc>非法调用</respDesc>", Utils.payResult);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void initGoesToTheConfiguredAddressAndNoAnswerIs9901() throws Exception {
        // Nothing listens at serverAddress here, so the connection fails and the plug-in reports
        // 9901.
        Robolectric.buildActivity(Initialize.class, request(Initialize.class, MERCHANT, "20261216000001", "OK0001", "mk-shop-0001")).setup();
        waitFor(PluginTestSupport::dialogShowing);
        assertEquals("网络连接超时", dialogMessage());
        pressOk();
        assertEquals("<respCode>9901</respCode><respDesc>网络连接超时</respDesc>", Utils.payResult);
    }
}
