/*
 * Stand-in for the com.bigkoo.pickerview picker library, which no registry serves: the dialog both
 * pickers are shown in. Its content is one vertical LinearLayout (tagged "options_picker" or
 * "time_picker"): an optional title, the picker widgets, then the buttons tagged "cancel" (取消)
 * and "submit" (确定). Both buttons close the dialog; submit then reports the selection.
 */
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract class BasePickerView {
    final Context mContext;
    final Dialog mDialog;
    final LinearLayout mContainer;

    BasePickerView(Context context, String tag, String title) {
        mContext = context;
        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);
        mContainer.setTag(tag);
        if (title != null) {
            TextView titleTv = new TextView(context);
            titleTv.setText(title);
            titleTv.setGravity(Gravity.CENTER);
            titleTv.setPadding(0, dp(12), 0, dp(12));
            mContainer.addView(titleTv);
        }
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** Called when OK is pressed, after the dialog is closed. */
    abstract void onSubmit();

    /** Adds the button row below the pickers and puts the container into the dialog. */
    void addButtons(final View.OnClickListener cancelListener) {
        LinearLayout row = new LinearLayout(mContext);
        Button cancel = new Button(mContext);
        cancel.setText("取消");
        cancel.setTag("cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (cancelListener != null)
                    cancelListener.onClick(v);
            }
        });
        Button submit = new Button(mContext);
        submit.setText("确定");
        submit.setTag("submit");
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                onSubmit();
            }
        });
        row.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(submit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mContainer.addView(row);
        mDialog.setContentView(mContainer);
    }

    public void show() {
        mDialog.show();
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    int dp(int value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density);
    }
}
