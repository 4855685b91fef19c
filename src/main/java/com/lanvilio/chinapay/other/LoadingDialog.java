/*
 * A themed progress dialog that shows a message in the htf_dialog_progress layout, with resource
 * ids looked up by name through Utils.getResourceId.
 */
package com.lanvilio.chinapay.other;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.TextView;

import com.lanvilio.chinapay.util.Utils;

public class LoadingDialog extends Dialog{
    private String message;
    private TextView messageView;    
    Context context;
    
    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Sets the theme and message and replaces the window background with an empty BitmapDrawable.
     * The one-argument constructor leaves message null.
     */
    public LoadingDialog(Context context, int theme,String message) {
        super(context, theme);
        this.context = context;
        this.message = message;
        this.getWindow().setBackgroundDrawable(new BitmapDrawable());
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // Ids are resolved against Utils.context rather than this dialog's context, so
        // Utils.context must be set before the dialog is shown.
        setContentView(Utils.getResourceId(Utils.context, "layout", "htf_dialog_progress"));
        
        messageView = (TextView)findViewById(Utils.getResourceId(Utils.context,"id", "process_msg"));
        messageView.setText(message);
    }
}
