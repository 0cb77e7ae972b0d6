/*
 * Draws a closed polygon outline over the image, green or red according to two flags. setHintBox
 * stores the points and invalidates the view. onDraw scales the stored fractions to the view's
 * current size on every draw, so the box follows size changes.
 */
package com.torlario.cameralibrary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 上一张照片在当前画面中的轮廓提示框
 */
public class RectImageView extends AppCompatImageView {
    private static final int GOOD_COLOR = Color.GREEN;
    private static final int BAD_COLOR = Color.RED;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path boxPath = new Path();
    private int pointCount = 0;
    private float[] points;

    public RectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * data starts with num x,y pairs, each a fraction (0..1) of the view's width and height as
     * ImageStitcher.getoverlaprect gives them. The outline is green when both the overlap and the
     * hint are good (flags 1), red otherwise; num 0 clears it.
     */
    public void setHintBox(int hintFlag, int overlapFlag, int num, float[] data) {
        pointCount = num;
        // The array reference is kept as given and must hold at least 2 * num values, because
        // onDraw reads it again on every redraw.
        points = data;
        boxPaint.setColor(hintFlag == 1 && overlapFlag == 1 ? GOOD_COLOR : BAD_COLOR);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pointCount == 0) {
            return;
        }
        boxPath.reset();
        // Each fraction is scaled by the size at draw time: on a 400x800 view the pair (0.5, 0.25)
        // lands at (200, 200).
        boxPath.moveTo(points[0] * getWidth(), points[1] * getHeight());
        for (int i = 1; i < pointCount; i++) {
            boxPath.lineTo(points[2 * i] * getWidth(), points[2 * i + 1] * getHeight());
        }
        boxPath.close();
        canvas.drawPath(boxPath, boxPaint);
    }
}
