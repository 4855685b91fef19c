/*
 * Runs the plug-in's Initialize screen under Robolectric against StubGateway, which each test
 * starts from the plug-in's own config and PluginTestSupport's @After stops. Two tests follow a
 * good order to InfoMain; three send requests that end in an error and read the result through
 * failureOf. Each error is checked both as dialog text and as Utils.payResult, the XML handed back
 * to the merchant's app.
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.lanvilio.chinapay.activity.InfoMain;
import com.lanvilio.chinapay.activity.Initialize;
import com.lanvilio.chinapay.util.Utils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest extends PluginTestSupport {

    @Test
    public void orderWithoutCardTypeGoesThroughTheCardCheckToTheInfoScreen() throws Exception {
        startGateway("src/main/assets/chinapay_config.properties");
        // StubGateway's CheckOrder reply includes panType only for order rows whose flag field is
        // y; for other orders the card type has to come from its GetCardInfo answer.
        InfoMain info = openInfo("20261216000001", "OK0001");
        assertEquals("示例商城", text(info, "shanghu_name"));
        assertEquals("蓝色保温杯", text(info, "shangpin_name"));
        assertEquals("128.00元", text(info, "tv_money"));
        assertEquals("20261216000001", text(info, "dingdan_number"));
        assertEquals("2026-12-16 10:30:00", text(info, "dingdan_time"));
        assertEquals("6222020200112233445", text(info, "tv_card_num"));
    }

    @Test
    public void detailsShowAndHide() throws Exception {
        startGateway("src/main/assets/chinapay_config.properties");
        InfoMain info = openInfo("20261216000001", "OK0001");
        View details = view(info, "hide_info");
        View arrow = view(info, "img_xiala");
        assertEquals(View.GONE, details.getVisibility());
        // Each click first advances the main looper by one second, which keeps this second toggle
        // clear of the fast-tap window that RulesTest measures.
        click(arrow);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(Utils.getResourceId(Utils.packageName, "drawable", "cpay_info_bot_up"), shadowOf(arrow.getBackground()).getCreatedFromResId());
        click(arrow);
        assertEquals(View.GONE, details.getVisibility());
        assertEquals(Utils.getResourceId(Utils.packageName, "drawable", "cpay_info_bot_down"), shadowOf(arrow.getBackground()).getCreatedFromResId());
    }

    /**
     * Returns the error dialog's text and Utils.payResult joined by " / ". dialogShowing ignores
     * ProgressDialog, so the wait lasts until the error alert is up, and payResult is read after
     * OK is pressed.
     */
    private String failureOf(String merchant, String order, String orderKey, String merchantKey) throws Exception {
        Robolectric.buildActivity(Initialize.class, request(Initialize.class, merchant, order, orderKey, merchantKey)).setup();
        waitFor(PluginTestSupport::dialogShowing);
        String message = dialogMessage();
        pressOk();
        return message + " / " + Utils.payResult;
    }

    @Test
    public void configOfAnotherPrefixIsRefusedWith9904() throws Exception {
        startGateway("src/main/assets/chinapay_config.properties");
        assertEquals("配置文件验证失败 / <respCode>9904</respCode><respDesc>配置文件验证失败</respDesc>",
                failureOf("898000000000002", "20261216000001", "OK0101", "mk-shop-0002"));
    }

    @Test
    public void orderCheckFailureShowsTheGatewaysDescription() throws Exception {
        startGateway("src/main/assets/chinapay_config.properties");
        // With a wrong merchant key the sign digest no longer matches, so StubGateway's order()
        // returns null and CheckOrder answers 2001 with 订单不存在或签名错误. The plug-in keeps that code
        // and puts 订单验证失败， before the gateway's description in both the dialog and respDesc.
        assertEquals("订单验证失败，订单不存在或签名错误 / <respCode>2001</respCode><respDesc>订单验证失败，订单不存在或签名错误</respDesc>",
                failureOf(MERCHANT, "20261216000001", "OK0001", "not-the-merchant-key"));
    }

    @Test
    public void replyWithABadSignatureIs9903() throws Exception {
        Path config = Files.createTempFile("gateway", ".properties");
        // The replacement key is 16 bytes like the original, so the stub can still build an AES
        // key from it. Every reply it sends, even its 9910 decrypt error, is then signed with a
        // key the plug-in's config lacks, and the plug-in reports 9903.
        Files.writeString(config, Files.readString(Path.of("src/main/assets/chinapay_config.properties"))
                .replace("transportKey=cp-transport-key", "transportKey=another-key-0000"));
        startGateway(config.toString());
        assertEquals("初始化报文解析失败 / <respCode>9903</respCode><respDesc>初始化报文解析失败</respDesc>",
                failureOf(MERCHANT, "20261216000001", "OK0001", "mk-shop-0001"));
    }
}
