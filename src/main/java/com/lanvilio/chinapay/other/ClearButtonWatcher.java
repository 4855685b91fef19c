/*
 * Shows the input's clear button while the watched text is non-empty and hides it with GONE,
 * freeing its layout space, once the text is empty; only onTextChanged acts.
 */
package com.lanvilio.chinapay.other;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class ClearButtonWatcher implements TextWatcher {
    final InputViewHolder holder;
   
    ClearButtonWatcher(InputViewHolder holder){
        this.holder = holder;
    }
   
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.toString().equals("")) {
            holder.clearButton.setVisibility(View.GONE);
        } else {
            holder.clearButton.setVisibility(View.VISIBLE);
        }
    }
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    public void afterTextChanged(Editable s) {}
}
