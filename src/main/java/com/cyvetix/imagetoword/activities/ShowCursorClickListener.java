/*
 * Turns the given EditText's cursor on when the attached view is clicked; this listener only turns
 * it on, never off.
 */
package com.cyvetix.imagetoword.activities;

import android.view.View;
import android.widget.EditText;

class ShowCursorClickListener implements View.OnClickListener {

    private final MainActivity activity;
    private final EditText     textField;

    ShowCursorClickListener(MainActivity activity, EditText textField) {
        this.activity = activity;
        this.textField = textField;
    }

    @Override
    public void onClick(View v) {
        this.textField.setCursorVisible(true);
    }
}
