/*
 * Stand-in for the com.bigkoo.pickerview picker library, which no registry serves: the date chosen
 * when OK is pressed, with the view that was given to TimePickerView.show(v).
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
