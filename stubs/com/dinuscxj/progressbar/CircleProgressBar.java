/*
 * Stand-in for the com.dinuscxj circle progress bar library, which no registry serves: a view that
 * draws a grey ring, the progress as an arc over it (from the top, clockwise, out of 100) and the
 * formatter's text in the middle.
 */
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Colours, stroke widths and text size are fixed and the maximum is always 100, and the XML
 * attributes only reach View, unlike the library, which reads its own styling attributes from
 * them.
 */
public class CircleProgressBar extends View {
    private static final int MAX = 100;

    private int mProgress;
    private ProgressFormatter mFormatter;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(8 * density);
        mRingPaint.setColor(Color.LTGRAY);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(8 * density);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(Color.rgb(0x30, 0x3F, 0x9F));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(24 * density);
        mTextPaint.setColor(Color.DKGRAY);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgressFormatter(ProgressFormatter formatter) {
        mFormatter = formatter;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = mRingPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + half;
        float top = (getHeight() - size) / 2 + half;
        mRect.set(left, top, left + size - 2 * half, top + size - 2 * half);
        canvas.drawArc(mRect, 0, 360, false, mRingPaint);
        canvas.drawArc(mRect, -90, 360f * mProgress / MAX, false, mArcPaint);
        // Without a formatter no text is drawn, unlike the library, whose default formatter shows
        // the percentage.
        if (mFormatter != null) {
            CharSequence text = mFormatter.format(mProgress, MAX);
            float y = mRect.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            canvas.drawText(text, 0, text.length(), mRect.centerX(), y, mTextPaint);
        }
    }
}
