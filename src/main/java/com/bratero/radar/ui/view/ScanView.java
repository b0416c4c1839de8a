/*
 * Plots radar targets as numbered red triangles over a grey grid, with the origin at the bottom
 * centre of the view. As in ScanTextView, FindTargetsEvent on the main thread replaces the live
 * list, and a 500 ms timer drives a main-thread countdown that empties it. setPause and setStop
 * manage a frozen snapshot that onDraw prefers. Sizes and the origin are fixed when the window
 * first gets focus after measuring, which is also when the timer first starts. On detach the timer
 * and subscription stop, and reattaching restarts them.
 */
package com.bratero.radar.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.bratero.radar.data.Target;
import com.bratero.radar.events.FindTargetsEvent;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanView extends View {
    private Timer timer = new Timer();
    private int screenW = 0;
    private int screenH = 0;
    private List<Target> pointList;
    private List<Target> frozenList;
    private Paint bgPaint;
    private Paint targetPaint;
    private Paint textPaint;
    /**
     * Pixel origin of target coordinates: the horizontal centre and the bottom edge, set once
     * measured.
     */
    private int zeroX;
    private int zeroY;
    /**
     * Height and base width of each triangle, screenH / 20.
     */
    private int TargetSize;
    /**
     * Inset kept at the ends of the x and y scales, screenW / 50.
     */
    private int margin;
    /**
     * The width is split into XLines steps and the height into YLines steps, counted from the
     * centre lines.
     */
    private int XLines = 6;
    private int YLines = 8;
    Context mContext;
    /**
     * Ticks left before the live list is cleared; each non-empty event resets it to 3, and the
     * clear comes on the fifth tick after, about 2 to 2.5 s later.
     */
    private int count = 3;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The countdown and the clearing run here, on the main thread, where onDraw and the
            // events use pointList too.
            if (msg.what == 1 && count-- < 0) {
                pointList.clear();
                count = 0;
                ScanView.this.invalidate();
            }
        }
    };

    /**
     * Sets only the context; lists, paints and the event subscription come from the two-argument
     * constructor.
     */
    public ScanView(Context context) {
        super(context);
        this.mContext = context;
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        EventBus.getDefault().register(this);
        this.mContext = context;
        pointList = new LinkedList<>();
        frozenList = new LinkedList<>();
        initPaint();

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Runs once after layout. The clearing timer first starts here, so it never runs before
        // the view is measured.
        if (hasWindowFocus && this.screenW == 0) {
            this.screenW = getMeasuredWidth();
            this.screenH = getMeasuredHeight();
            // With a 1000 x 800 view: TargetSize 40, origin (500, 800), margin 20.
            TargetSize = screenH / 20;
            zeroX = screenW / 2;
            zeroY = screenH;
            margin = screenW / 50;
            startCount();
        }
    }

    private void initPaint() {

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(Color.GRAY);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLUE);
        textPaint.setTextSize(30);

        targetPaint = new Paint();
        targetPaint.setStrokeWidth(2.0f);
        targetPaint.setColor(Color.RED);
        targetPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        targetPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A paused snapshot is drawn even when the live list is empty.
        if (pointList.isEmpty() && frozenList.isEmpty()) {
            clearDraw(canvas);
        } else if (!frozenList.isEmpty()) {
            int i = 1;
            for (Target t : frozenList) {
                drawTriangle(canvas, t, targetPaint, i);
                i++;
            }
        } else {
            int i = 1;
            for (Target t : pointList) {
                drawTriangle(canvas, t, targetPaint, i);
                i++;
            }
        }
        // The grid is drawn after every branch, so its lines lie over the triangles; only the
        // empty case repaints the white background first.
        canvas.drawLine(screenW / 2, 0, screenW / 2, screenH, bgPaint);
        canvas.drawLine(0, screenH / 2, screenW, screenH / 2, bgPaint);
        int XStepSize = screenW / XLines;
        int YStepSize = screenH / YLines;
        // Three lines on each side of each centre line. Vertical steps are screenW / 6, so the
        // third pair lands on the left and right edges. Horizontal steps are screenH / 8, so the
        // third pair stops at 1/8 and 7/8 of the height, each shifted down 1 px.
        for (int i = 1; i < 4; i++) {
            canvas.drawLine(screenW / 2 + XStepSize * i, 0, screenW / 2 + XStepSize * i, screenH, bgPaint);
            canvas.drawLine(screenW / 2 - XStepSize * i, 0, screenW / 2 - XStepSize * i, screenH, bgPaint);
            canvas.drawLine(0, screenH / 2 + YStepSize * i + 1, screenW, screenH / 2 + YStepSize * i + 1, bgPaint);
            canvas.drawLine(0, screenH / 2 - YStepSize * i + 1, screenW, screenH / 2 - YStepSize * i + 1, bgPaint);
        }
    }

    public void setPause(boolean flag) {
        if (flag) {
            // Copied, so the countdown's clear() on the live list leaves the paused targets
            // intact.
            frozenList = new LinkedList<>(pointList);
        } else {
            frozenList.clear();
        }
    }

    /**
     * Empties both lists without a redraw; the screen changes at the next invalidate.
     */
    public void setStop() {
        frozenList.clear();
        pointList.clear();
    }

    /**
     * Maps target units to pixels: x from -3 to 3 spans the width less j margins per side, and y
     * from 0 to 10 spans the height less one margin. With the 1000 x 800 example, t.x = 1 gives
     * 500 + 480 / 3 = 660, and t.y = 5 gives 800 - 78 * 5 = 410.
     */
    private void drawTriangle(Canvas canvas, Target t, Paint paint, int i) {
        int j = 1;
        // Targets numbered 10 and up use j = 2, which narrows the x scale by one more margin per
        // side: t.x = 1 then lands at 500 + 460 / 3, about 653.
        if (i > 9) {
            j = 2;
        }
        Point P1;
        Point P2;
        Point P3;
        int _x;
        int _y;
        _x = (int) (zeroX + ((zeroX - j * margin) / 3.0) * t.x);
        _y = (int) (zeroY - ((zeroY - margin) / 10.0) * t.y);

        // Base corners sit half a TargetSize below the point and the apex half above, so the
        // triangle is centred on it and points up.
        P1 = new Point(_x - TargetSize / 2, _y + TargetSize / 2);
        P2 = new Point(_x + TargetSize / 2, _y + TargetSize / 2);
        P3 = new Point(_x, _y - TargetSize / 2);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(P1.x, P1.y);
        path.lineTo(P2.x, P2.y);
        path.lineTo(P3.x, P3.y);
        path.lineTo(P1.x, P1.y);
        path.close();
        canvas.drawPath(path, paint);
        // The number is drawn 10 px left of and 12 px below the point.
        canvas.drawText(String.valueOf(i), _x - 10, _y + 12, textPaint);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindTargetsEvent(FindTargetsEvent event) {
        // Keeps the list returned by the event. An empty one replaces the live list but neither
        // resets count nor redraws, so the old triangles stay until the next redraw.
        pointList = event.getTargets();//定义target链表
        if (!pointList.isEmpty()) {
            count = 3;
            invalidate();
        }
    }

    /**
     * Ticks every 500 ms from now, each sending message 1 to the handler.
     */
    private void startCount() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        }, 0, 500);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attached again after a detach: subscribes again, and counts down again once measured.
        if (timer == null) {
            EventBus.getDefault().register(this);
            timer = new Timer();
            // If the view was never measured, onWindowFocusChanged starts the count later instead.
            if (screenW > 0) {
                startCount();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Registration acts as the guard; the null timer is what onAttachedToWindow checks before
        // building a new one.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Clears to transparent, then fills white.
     */
    void clearDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawColor(Color.WHITE);
    }

}
