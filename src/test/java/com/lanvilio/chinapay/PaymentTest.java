/*
 * Pays orders from InfoMain through to ResultInfo against StubGateway, which is started before
 * every test. Passwords and CVN2 go in through the plug-in's own keyboard dialog via type, and pay
 * follows the started activity to ResultInfo. Results are checked on screen and in
 * Utils.payResult. Tests that set quickSecurePay by hand rely on the @After in PluginTestSupport
 * to clear it.
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lanvilio.chinapay.activity.InfoMain;
import com.lanvilio.chinapay.activity.ResultInfo;
import com.lanvilio.chinapay.other.OrderCheckTask;
import com.lanvilio.chinapay.util.CPGlobaInfo;
import com.lanvilio.chinapay.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends PluginTestSupport {

    @Before
    public void gateway() throws Exception {
        startGateway("src/main/assets/chinapay_config.properties");
    }

    @Test
    public void rightPasswordOnTheKeyboardPays() throws Exception {
        InfoMain info = openInfo("20261216000001", "OK0001");
        // The keyboard takes at most six digits, so the seventh is dropped. The stub's pin()
        // decodes the PIN block with the key it gave out at Init and compares the result with the
        // card's row.
        type(info, "et_password", "1234567", true);
        assertEquals("123456", text(info, "et_password"));
        ResultInfo result = pay(info);
        assertEquals(View.VISIBLE, view(result, "result_success_info").getVisibility());
        assertEquals("支付成功", text(result, "result_success_text"));
        // A success yields respCode alone, without the respDesc that each failure here carries.
        assertEquals("<respCode>0000</respCode>", Utils.payResult);
    }

    @Test
    public void wrongPasswordShowsTheFailureAndReturnClearsTheOrder() throws Exception {
        InfoMain info = openInfo("20261216000001", "OK0001");
        // OK is not pressed, so the keyboard stays open; its clear key shows while digits are
        // entered.
        Dialog keyboard = type(info, "et_password", "99", false);
        View clear = keyboard.findViewById(Utils.getResourceId(Utils.packageName, "id", "keyboard_clear"));
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals(View.GONE, clear.getVisibility());
        type(info, "et_password", "000000", true);
        ResultInfo result = pay(info);
        assertEquals(View.VISIBLE, view(result, "result_fail_info").getVisibility());
        assertEquals("支付失败", text(result, "result_text"));
        // The stub's pay() answers 3002 when the decoded PIN differs from the card row, and the
        // screen shows the code and the description joined by "|".
        assertEquals("3002|密码错误", text(result, "result_reason"));
        assertEquals("<respCode>3002</respCode><respDesc>密码错误</respDesc>", Utils.payResult);
        click(view(result, "btn_return"));
        assertTrue(result.isFinishing());
        assertNull(OrderCheckTask.orderSession);
    }

    @Test
    public void verifyOrderTakesPhoneAndEmailAndRefusesABadPhone() throws Exception {
        InfoMain info = openInfo("20261216000002", "OK0002");
        EditText phone = view(info, "et_phone_num");
        assertEquals(View.VISIBLE, phone.getVisibility());
        // "12345" is refused by a toast before any payment starts, which peekNextStartedActivity
        // returning null confirms.
        phone.setText("12345");
        ((EditText) view(info, "et_email")).setText("li@example.com");
        type(info, "et_password", "654321", true);
        click(view(info, "btn_ok"));
        assertEquals("请输入有效的手机号码！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).peekNextStartedActivity());
        phone.setText("13900139000");
        ResultInfo result = pay(info);
        assertEquals(View.GONE, view(result, "moneymoney").getVisibility());
        assertEquals("<respCode>0000</respCode>", Utils.payResult);
    }

    @Test
    public void creditCardPaysWithExpiryAndCvn2() throws Exception {
        InfoMain info = openInfo("20261216000003", "OK0003");
        assertEquals(View.GONE, view(info, "et_password").getVisibility());
        // This credit order takes a CVN2 of at most three digits, so the fourth typed digit is
        // lost.
        type(info, "et_cvn2", "1234", true);
        assertEquals("123", text(info, "et_cvn2"));
        click(view(info, "btn_ok"));
        // For a card of type 01 the stub's pay() compares panData and cvn2 with the card row
        // instead of decoding a PIN.
        assertEquals("有效期不能为空！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(info).peekNextStartedActivity());
        ((EditText) view(info, "et_youxiaoqi")).setText("1228");
        pay(info);
        assertEquals("<respCode>0000</respCode>", Utils.payResult);
    }

    @Test
    public void resultScreenRecreatedAfterTheSharedStateIsGoneKeepsTheResultAndCloses() throws Exception {
        InfoMain info = openInfo("20261216000001", "OK0001");
        type(info, "et_password", "123456", true);
        ResultInfo result = pay(info);
        Bundle saved = new Bundle();
        // A second ResultInfo on the same intent saves its state. Clearing CPGlobaInfo and
        // payResult then leaves only the bundle and the intent, yet the screen recreated from them
        // finishes at once and sets payResult back to 0000.
        Robolectric.buildActivity(ResultInfo.class, result.getIntent()).setup().saveInstanceState(saved);
        CPGlobaInfo.init();
        Utils.payResult = "";
        ResultInfo recreated = Robolectric.buildActivity(ResultInfo.class, result.getIntent()).create(saved).get();
        assertTrue(recreated.isFinishing());
        assertEquals("<respCode>0000</respCode>", Utils.payResult);
    }

    @Test
    public void resultScreenWithoutACodeReports11111InBothLayouts() throws Exception {
        openInfo("20261216000001", "OK0001");
        Intent noCode = new Intent(RuntimeEnvironment.getApplication(), ResultInfo.class);
        // An intent without a result code gives 11111 with 未知原因 in both the normal and the
        // quickSecurePay layout. payResult is emptied before the second screen, so the value
        // checked afterwards is that screen's own.
        Robolectric.buildActivity(ResultInfo.class, noCode).setup();
        assertEquals("<respCode>11111</respCode><respDesc>未知原因</respDesc>", Utils.payResult);
        Utils.quickSecurePay = true;
        Utils.payResult = "";
        ResultInfo quick = Robolectric.buildActivity(ResultInfo.class, noCode).setup().get();
        assertEquals("认证失败!", text(quick, "result_text"));
        assertEquals("<respCode>11111</respCode><respDesc>未知原因</respDesc>", Utils.payResult);
    }

    @Test
    public void backAsksAndLeavesWith9902() throws Exception {
        InfoMain info = openInfo("20261216000001", "OK0001");
        info.onBackPressed();
        // Back first brings up a confirmation dialog; OK on it sets 9902 and finishes the info
        // screen.
        assertEquals("确定要退出支付吗？", dialogMessage());
        pressOk();
        assertEquals("<respCode>9902</respCode><respDesc>中途退出</respDesc>", Utils.payResult);
        assertTrue(info.isFinishing());
    }

    @Test
    public void quickSecurePayShowsItsOwnResult() throws Exception {
        // The flag is set before openInfo, so it is already in force when the order is opened, and
        // the result screen shows its quick-pay texts.
        Utils.quickSecurePay = true;
        InfoMain info = openInfo("20261216000001", "OK0001");
        type(info, "et_password", "123456", true);
        ResultInfo result = pay(info);
        assertEquals("添加银行卡成功", text(result, "title_actionbar"));
        assertEquals("认证成功!", text(result, "result_text"));
        assertEquals("<respCode>0000</respCode>", Utils.payResult);
    }
}
