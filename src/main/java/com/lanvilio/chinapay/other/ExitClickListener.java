/*
 * On a dialog button press, records the fixed 9902 result with its exit description in
 * Utils.payResult and then finishes the activity.
 */
package com.lanvilio.chinapay.other;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanvilio.chinapay.util.Utils;

public class ExitClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;
    
    public ExitClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Utils.payResult = "<respCode>9902</respCode><respDesc>中途退出</respDesc>";
        activity.finish();
    }
}
