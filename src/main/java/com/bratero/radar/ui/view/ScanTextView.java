/*
 * Lists radar targets as lines of green text, one row per target with its number, x and y to two
 * decimals, and amplitude. Targets arrive as FindTargetsEvent on the main thread and replace the
 * live list. A 500 ms timer posts ticks to a main-thread handler, which counts down and empties
 * the list once no non-empty event has arrived for a while. setPause copies the live list into a
 * frozen snapshot that onDraw shows instead, and setStop empties both. Sizes are taken when the
 * window first gets focus after measuring, and the timer and subscription stop on detach and
 * restart on reattach.
 */
package com.bratero.radar.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.bratero.radar.R;
import com.bratero.radar.data.Target;
import com.bratero.radar.events.FindTargetsEvent;
import com.bratero.radar.utils.Utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanTextView extends View {
    private boolean isPause = false;
    private String TAG = "ScanTextView";
    private Context mContext;
    private Paint textPaint;
    private Paint InfoPaint;
    private Paint.FontMetrics fontMetrics;
    /**
     * Baseline that centres the empty-list message vertically; set once the view is measured.
     */
    private int InfoBaseLineY;

    private List<Target> pointList;
    private List<Target> frozenList;

    private Timer timer = new Timer();
    private int screenH = 0;
    private int screenW = 0;
    /**
     * Left inset of each text row and the spacing between rows; 50 until measured, then screenH /
     * 11.
     */
    int margin = 50;

    /**
     * Ticks left before the live list is cleared; each non-empty event sets it back to 3. The
     * ticks read 3, 2, 1, 0 and -1, and only the fifth (-1 < 0) clears, so targets vanish about 2
     * to 2.5 s after the last non-empty event. Afterwards count is reset to 0, so an idle view
     * clears and redraws on every second tick.
     */
    private int count = 3;

    int dp10;//定义10dp的指标

    /**
     * Built with no looper argument, so it handles messages on the looper of the thread that
     * creates the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The countdown and the clearing run here, on the main thread, where onDraw and the
            // events use pointList too.
            if (msg.what == 1 && count-- < 0) {
                pointList.clear();
                count = 0;
                ScanTextView.this.invalidate();
            }
        }
    };

    /**
     * Sets only the context; the lists, paints, ticks and event subscription are set up by the
     * two-argument constructor.
     */
    public ScanTextView(Context context) {
        super(context);
        this.mContext = context;
    }

    public ScanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Subscribing here means events can arrive before the view is attached or measured.
        EventBus.getDefault().register(this);
        this.mContext = context;         //上下文
        pointList = new LinkedList<>();      //定义链表对象
        frozenList = new LinkedList<>();     //定义冻结链表
        initPaint();                     //初始化画笔
        // Ticks start at once, before measuring; the countdown does not depend on the size.
        startCount();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The screenH == 0 check makes this run once: the sizes from the first focused measure are
        // kept from then on.
        if (hasWindowFocus && screenH == 0) {
            screenW = getMeasuredWidth();                                                       //测量区域宽度
            screenH = getMeasuredHeight();                                                       //测量区域高度
            margin = screenH / 11;                                                             //测量区域垂直方向分区
            dp10 = Utils.dp2px(mContext, 10);                                                   //dp转换
            fontMetrics = InfoPaint.getFontMetrics();
            // Centres the text on the middle line: fontMetrics.top is negative and bottom
            // positive. With screenH 550, top -46 and bottom 12 the baseline is 275 + 23 - 6 =
            // 292.
            InfoBaseLineY = (int) (screenH / 2 - fontMetrics.top / 2 - fontMetrics.bottom / 2); //计算起始基线
        }
    }

    private void initPaint() {      //画笔初始化
        textPaint = new Paint();
        textPaint.setAntiAlias(true);                       //设置进行抗锯齿
        textPaint.setColor(Color.GREEN);                      //设置颜色
        textPaint.setTextSize(30);                    //设置字体大小
        InfoPaint = new Paint();    //画笔定义
        InfoPaint.setAntiAlias(true);                       //设置进行抗锯齿
        InfoPaint.setColor(Color.GREEN);                     //设置颜色
        InfoPaint.setTextSize(50);                    //设置字体大小
        InfoPaint.setStyle(Paint.Style.FILL);
        InfoPaint.setTextAlign(Paint.Align.CENTER);         //文字居中显示
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A frozen snapshot wins over live data, so new events while paused change nothing on
        // screen.
        if (!frozenList.isEmpty()) {          //显示冻结的目标
            clearDraw(canvas);
            int i = 0;
            for (Target t : frozenList) {
                String x = String.format("%.2f", t.x);
                String y = String.format("%.2f", t.y);
                String info = "Target [" + (i + 1) + "] x = " + x + " y = " + y + " amp = " + t.amp;
                // Row i has its baseline at (i + 1) * margin, so with margin 50 rows sit at 50,
                // 100, 150; rows past the view's height fall off screen.
                canvas.drawText(info, margin, i * margin + margin, textPaint);
                i++;
            }
        } else if (pointList.isEmpty() && (screenH > 0)) {  //无目标且区域可用
            clearDraw(canvas);
            canvas.drawText("没有发现目标", screenW / 2, InfoBaseLineY, InfoPaint); //显示提示信息
        } else {
            clearDraw(canvas);
            int i = 0;
            for (Target t : pointList) {
                String x = String.format("%.2f", t.x);
                String y = String.format("%.2f", t.y);
                String info = "Target [" + (i + 1) + "] x = " + x + " y = " + y + " amp = " + t.amp;
                canvas.drawText(info, margin, i * margin + margin, textPaint);
                i++;
            }
        }
    }

    public void setPause(boolean flag) {  //设置暂停标志
        if (flag) {
            // A copy, so that clearing the live list leaves the snapshot as it was.
            frozenList = new LinkedList<>(pointList);
        } else {
            // Resuming drops the snapshot; the live list shows at the next redraw.
            frozenList.clear();
        }
    }

    /**
     * Empties both lists without a redraw; the screen changes at the next invalidate, such as the
     * countdown's clearing tick.
     */
    public void setStop() {
        frozenList.clear();
        pointList.clear();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindTargetsEvent(FindTargetsEvent event) {
        // Keeps the list object returned by getTargets, so the countdown's clear() empties that
        // list. An empty event still replaces the list but neither resets count nor redraws.
        pointList = event.getTargets();//定义target链表
        if (!pointList.isEmpty()) {
            count = 3;
            invalidate();
        }
    }

    private void startCount() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread, so each tick is posted to the handler created
                // on the constructing thread.
                handler.sendEmptyMessage(1);
            }
        }, 0, 500);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: subscribes and counts down again.
        if (timer == null) {
            EventBus.getDefault().register(this);
            timer = new Timer();
            startCount();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Registration acts as the guard, so a second detach does nothing. The null timer is what
        // onAttachedToWindow checks to restart, since a cancelled Timer cannot be scheduled again.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Wipes the canvas to transparent with CLEAR, then fills it with the TargetTextViewBackground
     * colour.
     */
    void clearDraw(Canvas canvas)//清屏
    {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawColor(getResources().getColor(R.color.TargetTextViewBackground));
    }
}
