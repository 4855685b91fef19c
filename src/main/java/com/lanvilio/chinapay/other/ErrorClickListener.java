/*
 * On a dialog button press, finishes the activity and stores the error as respCode and respDesc
 * XML fragments in Utils.payResult. defaultRespDesc is used when respDesc is null or empty.
 */
package com.lanvilio.chinapay.other;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanvilio.chinapay.util.Utils;

public class ErrorClickListener implements DialogInterface.OnClickListener{

    private final Activity activity;
    private final String respCode,respDesc,defaultRespDesc;
    
    public ErrorClickListener(Activity activity,String respCode,String respDesc,String defaultRespDesc) {
        this.activity = activity;
        this.respCode = respCode;
        this.respDesc = respDesc;
        this.defaultRespDesc = defaultRespDesc;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
        // Assignment replaces any earlier payResult. Example: code 9901 with an empty respDesc and
        // default "x" gives <respCode>9901</respCode><respDesc>x</respDesc>.
        Utils.payResult = "<respCode>"+respCode+"</respCode>";
        if(respDesc == null || respDesc.equals("")) {
            Utils.payResult += "<respDesc>"+defaultRespDesc+"</respDesc>";
        }
        else {
            Utils.payResult += "<respDesc>"+respDesc+"</respDesc>";
        }
    }
}
