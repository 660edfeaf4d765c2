// Stand-in for Android-PickerView's (com.bigkoo.pickerview) OnTimeSelectListener: no registry serves the library.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/** Told the picked date when the picker's submit button is pressed. */
public interface OnTimeSelectListener {
    /** v is the view handed to TimePickerView.show(View), or null. */
    void onTimeSelect(Date date, View v);
}
