/*
 * A dialog OK handler that dials the number currently shown in HelpMain's telNumberText, trimmed
 * of surrounding spaces, by starting an ACTION_CALL intent with a tel: URI.
 */
package com.lanvilio.chinapay.other;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lanvilio.chinapay.activity.HelpMain;

public class PhoneCallClickListener implements DialogInterface.OnClickListener {

    private final HelpMain helpMain;

    public PhoneCallClickListener(HelpMain helpMain) {
        this.helpMain = helpMain;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String number = helpMain.telNumberText.getText().toString().trim();
        helpMain.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
    }
}
