/*
 * Stand-in for the com.bigkoo.pickerview picker library, which no registry serves: the positions
 * chosen in the three linked lists when OK is pressed.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
