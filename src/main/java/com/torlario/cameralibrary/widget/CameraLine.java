/*
 * Draws a 3x3 grid of half-transparent white lines over the view, each line one density unit wide.
 */
package com.torlario.cameralibrary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 预览上的九宫格辅助线
 */
public class CameraLine extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CameraLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.argb(128, 255, 255, 255));
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // 两条竖线、两条横线，把预览分成 3x3
        for (int i = 1; i < 3; i++) {
            // Float division keeps the lines evenly spaced: a 1080-wide view gets x = 360 and 720,
            // and a 1000-wide view gets 333.3 and 666.7.
            canvas.drawLine(width * i / 3F, 0, width * i / 3F, height, linePaint);
            canvas.drawLine(0, height * i / 3F, width, height * i / 3F, linePaint);
        }
    }
}
