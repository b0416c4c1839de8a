/*
 * A compound spinner made of a minus button, an edit field and a plus button, configured from
 * SpinView attributes for limits, step, start value, sizes and whether a held button repeats. With
 * spinType "normal" the field holds a letter from A to D instead of a number. Presses step the
 * value in clickHandle, which does not write the field itself. Instead it sends the new text to
 * the handler given through setHandler, as a message whose obj maps the field to its text;
 * setValue uses the same route. Holding a button repeats the step every 100 ms from a background
 * thread that posts each step to the main thread.
 */
package com.bratero.radar.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratero.radar.R;
import com.bratero.radar.RadarApp;

import java.util.HashMap;
import java.util.Map;

public class SpinView extends LinearLayout implements View.OnTouchListener {
    private EditText etAmount;
    private Button btnDecrease, btnIncrease;
    private float mStep;
    private float mMaxValue;
    private float mMinValue;
    private String type;

    /**
     * True while a repeating button is held; the repeat thread polls it to know when to stop.
     */
    private boolean longClicked = false;//长按标志位
    private boolean continu;
    /**
     * The current repeat thread. It is volatile so that a running thread sees when a new press or
     * a release replaces or clears it, and then exits.
     */
    private volatile Thread longTouchThread;//长按线程
    private int touchSleep = 100;//长按状态刷新周期 毫秒

    //外部处理管理器
    private Handler handler = null;

    public SpinView(Context context) {
        this(context, null);
    }

    public SpinView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        // 加载布局
        LayoutInflater.from(context).inflate(R.layout.view_amount, this);
        // 初始化移入的控件
        etAmount = findViewById(R.id.etAmount);
        btnDecrease = findViewById(R.id.btnDecrease);
        btnIncrease = findViewById(R.id.btnIncrease);

        btnDecrease.setOnTouchListener(this);
        btnIncrease.setOnTouchListener(this);

        //接收视图定义参数
        TypedArray typedArray = RadarApp.AppContext.obtainStyledAttributes(attrs, R.styleable.SpinView);
        //宽度
        int btnSpinWidth = typedArray.getDimensionPixelSize(R.styleable.SpinView_btnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each of these defaults to 0. A width of 0 is applied as is, while a font size of 0 keeps
        // the size from the layout.
        int editValueWidth = typedArray.getDimensionPixelSize(R.styleable.SpinView_editWidth, 0);
        int editValueFontSize = typedArray.getDimensionPixelSize(R.styleable.SpinView_editTextSize, 0);
        int buttonValueFontSize = typedArray.getDimensionPixelSize(R.styleable.SpinView_btnTextSize, 0);

        //if continu is false, the button will not auto-spin on long click.
        continu = typedArray.getBoolean(R.styleable.SpinView_autoRepeat, true);

        //这里没有判断合法性
        mStep = typedArray.getFloat(R.styleable.SpinView_stepValue, 0.5f);
        mMaxValue = typedArray.getFloat(R.styleable.SpinView_maxValue, 100f);
        mMinValue = typedArray.getFloat(R.styleable.SpinView_minValue, 0f);

        // The start value is only shown, rounded to one decimal: 2.46 becomes round(24.6) / 10 =
        // 2.5. It is shown without checking the limits.
        float value = typedArray.getFloat(R.styleable.SpinView_startValue, 1f);

        // 设置各个属性，没有设置的取默认
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(btnSpinWidth, LayoutParams.MATCH_PARENT);
        // Both buttons share one LayoutParams: btnWidth wide, full height.
        btnDecrease.setLayoutParams(layoutParams);
        btnIncrease.setLayoutParams(layoutParams);

        if (buttonValueFontSize != 0) {
            btnDecrease.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonValueFontSize);
            btnIncrease.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonValueFontSize);
        }

        LinearLayout.LayoutParams layoutParamsEdit = new LinearLayout.LayoutParams(editValueWidth, LayoutParams.MATCH_PARENT);
        etAmount.setLayoutParams(layoutParamsEdit);
        if (editValueFontSize != 0) {
            etAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, editValueFontSize);
        }

        etAmount.setText(String.valueOf(Math.round(value * 10) / (float) 10));
        // TYPE_CLASS_NUMBER offers a number keyboard for typing a value directly.
        etAmount.setInputType(InputType.TYPE_CLASS_NUMBER);

        //type "normal" cycles the letters A-D in the EditText
        type = typedArray.getString(R.styleable.SpinView_spinType);
        if (type != null) {
            if (type.equals("normal")) {
                // With TYPE_NULL no text keyboard is offered; the field starts at A and changes
                // through the buttons.
                etAmount.setInputType(InputType.TYPE_NULL);
                etAmount.setText("A");
            }
        }

        // 获取TypedArray后一定要用recycle()方法回收
        typedArray.recycle();
    }

    //外部必须设置的管理器
    public void setHandler(Handler hd) {
        // clickHandle and both setValue methods send through this handler, so it must be set
        // before the first press or setValue call.
        this.handler = hd;
    }

    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // With autoRepeat false, each press gives exactly one step and the event is consumed.
            if (!continu) {
                longClicked = false;
                longTouchThread = null;
                clickHandle(view, mStep);

                return true;
            }
            longClicked = true;
            // Steps immediately, then every touchSleep ms (100), timed by a background thread,
            // until longClicked drops or a newer press replaces this thread. Each step runs on the
            // main thread, which owns the edit field.
            longTouchThread = new Thread() {
                @Override
                public synchronized void run() {
                    super.run();
                    while (longClicked && longTouchThread == this) {
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                clickHandle(view, mStep);
                            }
                        });

                        try {
                            Thread.sleep(touchSleep);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // Starting a new thread replaces the reference, so an earlier thread that is still
            // sleeping exits at its next check.
            longTouchThread.start();
        }
        // Release or cancel clears both fields; the running thread sees this at its next check,
        // within about 100 ms, and stops posting steps.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            longClicked = false;
            longTouchThread = null;
        }
        // Every event is consumed, so the buttons' own touch handling does not run.
        return true;
    }


    /**
     * Computes the next value from the field's text and sends it as message what 0, arg1 1, arg2
     * this view's id, with obj a map from the field to the new text. setValue sends the same shape
     * with arg1 0.
     */
    private void clickHandle(View view, float step) {
        float value;
        int letter;
        int viewId = view.getId();
        if (type != null) {
            if (this.type.equals("normal")) {
                // Works on the first character's code, where 65 to 68 are A to D. Decreasing at A
                // or increasing at D clamps, and a message with the unchanged letter is still
                // sent.
                letter = etAmount.getText().toString().toCharArray()[0];
                if (viewId == R.id.btnDecrease) {
                    if (letter > 65) {
                        letter--;
                    } else {
                        letter = 65;
                    }
                } else if (viewId == R.id.btnIncrease) {
                    if (letter < 68) {
                        letter++;
                    } else {
                        letter = 68;
                    }
                }
                Map<TextView, String> mp = new HashMap<>();
                mp.put(etAmount, "" + (char) letter);
                handler.obtainMessage(0, 1, this.getId(), mp).sendToTarget();
            }
        } else {
            try {
                // Text that does not parse, such as an empty field, throws and is only printed; no
                // message is sent.
                value = Float.parseFloat(etAmount.getText().toString());
                if (viewId == R.id.btnDecrease) {
                    // Steps only when the value is strictly above the limit, so nothing is sent at
                    // the limit. The result is rounded to one decimal and clamped: with min 0, 0.3
                    // - 0.5 gives round(-2) / 10 = -0.2, which then becomes 0.0.
                    if (value > mMinValue) {
                        value = Math.round((value - step) * 10) / (float) 10;
                        if (value < mMinValue) {
                            value = mMinValue;
                        }

                        Map<TextView, String> mp = new HashMap<>();
                        mp.put(etAmount, "" + value);
                        handler.obtainMessage(0, 1, this.getId(), mp).sendToTarget();
                    }
                } else if (viewId == R.id.btnIncrease) {
                    if (value < mMaxValue) {
                        // The same for increasing: with max 100, 99.8 + 0.5 rounds to 100.3 and is
                        // clamped to 100.0.
                        value = Math.round((value + step) * 10) / (float) 10;
                        if (value > mMaxValue) {
                            value = mMaxValue;
                        }

                        Map<TextView, String> mp = new HashMap<>();
                        mp.put(etAmount, "" + value);
                        handler.obtainMessage(0, 1, this.getId(), mp).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Focus is cleared after every step, whether or not a message was sent.
        etAmount.clearFocus();
    }

    /**
     * Sends the number as text with arg1 0; it is neither rounded nor checked against the limits.
     */
    public void setValue(float value) {
        Map<TextView, String> mp = new HashMap<>();
        mp.put(etAmount, String.valueOf(value));
        handler.obtainMessage(0, 0, this.getId(), mp).sendToTarget();
    }

    /**
     * Treats the int as a character code for spinType normal: 66 is sent as B.
     */
    public void setValue(int value) {
        Map<TextView, String> mp = new HashMap<>();
        mp.put(etAmount, "" + (char) value);
        handler.obtainMessage(0, 0, this.getId(), mp).sendToTarget();
    }

    /**
     * Returns the field's text as it stands, a number or a letter depending on spinType.
     */
    public String getText() {
        return etAmount.getText().toString();
    }
}
