/*
 * Draws a ring progress indicator. setProgress takes a percentage, and onDraw sweeps that share of
 * a full circle clockwise from the top. showDone overlays a tick in the same paint, and a delayed
 * post on the view clears it again.
 */
package com.bralalin.tab.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress from 0 to 100 drawn as a ring, and a finished mark that stays for a given time.
 */
public class DouziProgressView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int progress;
    private boolean done;

    public DouziProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
    }

    public void setProgress(int progress) {
        // No range check here; callers keep the value between 0 and 100.
        this.progress = progress;
        invalidate();
    }

    /** The ring's stroke width in px. */
    public void setStrokeWidth(int width) {
        mPaint.setStrokeWidth(width);
        invalidate();
    }

    /** Shows the finished mark for the given seconds. */
    public void showDone(int seconds) {
        done = true;
        invalidate();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                done = false;
                invalidate();
            }
        }, seconds * 1000L);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke is inset on each side so the ring's outer edge stays inside the view; an
        // 8 px stroke in a 100 px view gives an oval from 4 to 96.
        float inset = mPaint.getStrokeWidth() / 2;
        float w = getWidth(), h = getHeight();
        mOval.set(inset, inset, w - inset, h - inset);
        // An angle of -90 is the top; progress 25 gives a 90 degree sweep.
        canvas.drawArc(mOval, -90, 360f * progress / 100, false, mPaint);
        if (done) {
            // The tick's points are fractions of width and height, so it scales with the view.
            canvas.drawLine(w * 0.3f, h * 0.5f, w * 0.45f, h * 0.65f, mPaint);
            canvas.drawLine(w * 0.45f, h * 0.65f, w * 0.7f, h * 0.35f, mPaint);
        }
    }
}
