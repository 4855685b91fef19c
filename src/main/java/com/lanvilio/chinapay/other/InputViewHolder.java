package com.lanvilio.chinapay.other;

import android.view.View;
import android.widget.TextView;

/**
 * The keyboard dialog's input and its clear button, which shows only while there is text.
 */
public class InputViewHolder {
    final TextView input;
    final View clearButton;

    public InputViewHolder(TextView input, View clearButton) {
        this.input = input;
        this.clearButton = clearButton;
        input.addTextChangedListener(new ClearButtonWatcher(this));
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputViewHolder.this.input.setText("");
            }
        });
    }
}
