/*
 * Stand-in for the com.bigkoo.pickerview picker library, which no registry serves: six
 * NumberPickers (tags "year" 1900-2100, "month" 1-12, "day", "hour", "minute", "second") in a
 * dialog, starting at the given date (now without one); setType hides the fields it marks false.
 * OK ("submit") calls onTimeSelect(date, v) with the view given to show(v); a field changed by the
 * user calls onTimeSelectChanged(date).
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Date;

public class TimePickerView extends BasePickerView {
    private static final String[] TAGS = {"year", "month", "day", "hour", "minute", "second"};
    private static final int[] MIN = {1900, 1, 1, 0, 0, 0};
    private static final int[] MAX = {2100, 12, 31, 23, 59, 59};

    private final OnTimeSelectListener mListener;
    private final NumberPicker[] mPickers = new NumberPicker[6];
    private View mShowView;

    public TimePickerView(Context context, OnTimeSelectListener listener, final OnTimeSelectChangeListener changeListener,
                          boolean[] type, Calendar date, View.OnClickListener cancelListener) {
        super(context, "time_picker", null);
        mListener = listener;
        Calendar c = date != null ? date : Calendar.getInstance();
        int[] values = {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        LinearLayout row = new LinearLayout(context);
        for (int i = 0; i < 6; i++) {
            NumberPicker picker = new NumberPicker(context);
            picker.setTag(TAGS[i]);
            picker.setMinValue(MIN[i]);
            picker.setMaxValue(MAX[i]);
            picker.setValue(values[i]);
            picker.setVisibility(type == null || type[i] ? View.VISIBLE : View.GONE);
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker p, int oldVal, int newVal) {
                    Date d = getTime();
                    if (changeListener != null)
                        changeListener.onTimeSelectChanged(d);
                }
            });
            row.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            mPickers[i] = picker;
        }
        getTime();
        mContainer.addView(row);
        addButtons(cancelListener);
    }

    public Dialog getDialog() {
        return mDialog;
    }

    /** The dialog's content view (its parent is the dialog's FrameLayout). */
    public ViewGroup getDialogContainerLayout() {
        return mContainer;
    }

    public void show(View v) {
        mShowView = v;
        show();
    }

    @Override
    void onSubmit() {
        mListener.onTimeSelect(getTime(), mShowView);
    }

    /** The date the fields show; first limits the day to the chosen month's length. */
    private Date getTime() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(mPickers[0].getValue(), mPickers[1].getValue() - 1, 1);
        mPickers[2].setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
        c.set(Calendar.DAY_OF_MONTH, mPickers[2].getValue());
        c.set(Calendar.HOUR_OF_DAY, mPickers[3].getValue());
        c.set(Calendar.MINUTE, mPickers[4].getValue());
        c.set(Calendar.SECOND, mPickers[5].getValue());
        return c.getTime();
    }
}
