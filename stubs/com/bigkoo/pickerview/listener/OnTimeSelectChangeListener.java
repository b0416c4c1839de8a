/*
 * Stand-in for the com.bigkoo.pickerview picker library, which no registry serves: the date shown
 * each time the user changes one of the time picker's fields.
 */
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {
    void onTimeSelectChanged(Date date);
}
