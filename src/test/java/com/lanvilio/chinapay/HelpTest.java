/*
 * Robolectric tests for the help screen and the screens it opens, each run against a local gateway
 * started from the plug-in's config asset. Setup opens InfoMain for order 20261216000001 and
 * follows its help button. open then clicks a help row and builds whatever activity that click
 * started. The tests cover the bank list, a missing gateway, the feedback checks, the hotline call
 * and the company page.
 */
package com.lanvilio.chinapay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilio.chinapay.activity.HelpMain;
import com.lanvilio.chinapay.activity.InfoMain;
import com.lanvilio.chinapay.activity.SubmitSujestion;
import com.lanvilio.chinapay.activity.SustainBankList;
import com.lanvilio.chinapay.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpTest extends PluginTestSupport {
    private HelpMain help;

    @Before
    public void openHelp() throws Exception {
        startGateway("src/main/assets/chinapay_config.properties");
        InfoMain info = openInfo("20261216000001", "OK0001");
        click(view(info, "btn_help"));
        help = Robolectric.buildActivity(HelpMain.class, shadowOf(info).getNextStartedActivity()).setup().get();
    }

    /**
     * Under Robolectric the click only records an intent, so the screen is built from that intent
     * here.
     */
    private <T extends Activity> T open(String row, Class<T> screen) {
        click(view(help, row));
        return Robolectric.buildActivity(screen, shadowOf(help).getNextStartedActivity()).setup().get();
    }

    @Test
    public void bankListShowsEachBankWithTheDebitIconWhereItsFlagIsOne() throws Exception {
        SustainBankList banks = open("support_bank", SustainBankList.class);
        ListView list = view(banks, "lv_search");
        // The list fills only after the gateway's bank reply arrives, so the test waits for an
        // adapter.
        waitFor(() -> list.getAdapter() != null);
        String[] names = { "中国工商银行", "中国建设银行", "招商银行" };
        boolean[] debit = { true, true, false };
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(Utils.getResourceId(Utils.packageName, "id", "bankname"));
            assertEquals(names[i], name.getText().toString());
            ImageView icon = row.findViewById(Utils.getResourceId(Utils.packageName, "id", "ig_jie"));
            // A row shows the debit icon only where the bank's debitFlag was set; the third bank
            // has none.
            assertEquals(debit[i], icon.getDrawable() != null);
        }
    }

    @Test
    public void bankListWithTheGatewayDownIs9901() throws Exception {
        // With the gateway stopped the request fails, and the screen must report 网络连接超时 in a
        // dialog.
        gateway.stop();
        gateway = null;
        open("support_bank", SustainBankList.class);
        waitFor(PluginTestSupport::dialogShowing);
        assertEquals("网络连接超时", dialogMessage());
        // No progress dialog may stay showing behind the error.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void suggestionIsCheckedThenReachesTheGateway() throws Exception {
        SubmitSujestion suggestion = open("sujestion", SubmitSujestion.class);
        EditText text = view(suggestion, "et_sujestion");
        EditText phone = view(suggestion, "et_phone");
        shadowOf(suggestion).setCurrentFocus(text); // the focus a device gives the first input
        phone.setText("13800138000");
        click(view(suggestion, "sujestion_submit"));
        // Each check stops the submit with a toast: first the empty text, then the five-digit
        // phone number.
        assertEquals("意见反馈内容不能为空！", ShadowToast.getTextOfLatestToast());
        text.setText("付款页面很清楚");
        phone.setText("12345");
        click(view(suggestion, "sujestion_submit"));
        assertEquals("请输入有效的手机号码！", ShadowToast.getTextOfLatestToast());
        // Neither refused submit reached the gateway.
        assertTrue(gateway.feedback().isEmpty());
        phone.setText("13800138000");
        click(view(suggestion, "sujestion_submit"));
        waitFor(suggestion::isFinishing);
        assertEquals("意见提交成功", ShadowToast.getTextOfLatestToast());
        // The gateway records feedback as the phone number, a colon, then the text.
        assertEquals("13800138000: 付款页面很清楚", gateway.feedback().get(0));
    }

    @Test
    public void hotlineCallsTheNumberShown() {
        click(view(help, "tel"));
        assertEquals("您将拨打24小时客服电话:400-000-0000", dialogMessage());
        // Pressing OK dials the number shown, as an ACTION_CALL intent with a tel: URI.
        pressOk();
        Intent call = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:400-000-0000", call.getDataString());
    }

    @Test
    public void companyInformationLoadsTheAssetAndBackHidesItFirst() throws Exception {
        WebView page = view(help, "company_info_web");
        click(view(help, "company_info"));
        // The page opens inside the help screen rather than as a new activity.
        assertEquals(View.VISIBLE, page.getVisibility());
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("file:///android_asset/chinapay_company_info.html", url);
        // Opening the asset shows that the loaded URL names a file that exists.
        assertNotNull(help.getAssets().open(url.substring("file:///android_asset/".length())));
        // The first back only hides the page; the second closes the screen.
        click(view(help, "btn_back"));
        assertEquals(View.GONE, page.getVisibility());
        assertFalse(help.isFinishing());
        click(view(help, "btn_back"));
        assertTrue(help.isFinishing());
    }
}
