package com.lanvilio.chinapay;

import com.lanvilio.chinapay.activity.InfoMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the merchant's app: starts Initialize with a request for the stand-in's order 20261216000001
 * and prints the info screen. Not in the default test run: mvn -B test -Dtest=MerchantAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantAppExample extends PluginTestSupport {

    @Test
    public void payAnOrder() throws Exception {
        startGateway("src/main/assets/chinapay_config.properties");
        InfoMain info = openInfo("20261216000001", "OK0001");
        for (String id : new String[] { "shanghu_name", "shangpin_name", "tv_money", "dingdan_number", "dingdan_time", "tv_name",
                "tv_zhengjian", "tv_zhengjian_num", "tv_card_num" }) {
            System.out.println(id + ": " + text(info, id));
        }
    }
}
