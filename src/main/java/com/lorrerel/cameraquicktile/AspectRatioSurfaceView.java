/*
 * A SurfaceView whose measured size is the largest box of the stored width-to-height ratio that
 * fits the space offered. setAspectRatio stores the ratio and asks for a new layout, and onMeasure
 * applies it.
 */
package com.lorrerel.cameraquicktile;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A SurfaceView that keeps the width to height ratio it is given when it is measured.
 */
class AspectRatioSurfaceView extends SurfaceView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    AspectRatioSurfaceView(Context context) {
        super(context);
    }

    void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Without a ratio the view takes what it is offered. With one, the side that would
        // overflow is shortened.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if (width < height * ratioWidth / ratioHeight) {
            // At 4:3 offered 300x600, 300 < 600*4/3 = 800, so the view measures 300x225.
            setMeasuredDimension(width, width * ratioHeight / ratioWidth);
        } else {
            // At 4:3 offered 900x600, 900 >= 800, so it measures 800x600.
            setMeasuredDimension(height * ratioWidth / ratioHeight, height);
        }
    }
}
