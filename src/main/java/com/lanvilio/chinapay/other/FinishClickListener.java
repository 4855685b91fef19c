/*
 * Finishes the given activity when a dialog button is pressed, leaving Utils.payResult untouched.
 */
package com.lanvilio.chinapay.other;

import android.app.Activity;
import android.content.DialogInterface;

public class FinishClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;
    
    public FinishClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
