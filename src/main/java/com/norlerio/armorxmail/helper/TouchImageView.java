/*
 * Keeps its own Matrix and a zoom factor relative to the fitted picture; every touch goes to the
 * scale detector, whose callback scales the matrix on pinches, and onTouchEvent then pans the same
 * matrix with one finger while zoomed in.
 */
package com.norlerio.armorxmail.helper;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that zooms with two fingers (1x to 4x of the fitted size) and pans with one.
 */
public class TouchImageView extends AppCompatImageView {
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The first zoom starts from the fitted picture the layout drew
                if (getScaleType() != ScaleType.MATRIX) {
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Clamp the target zoom to 1..4 and turn it back into a step: at zoom 3.5 a
                // gesture factor of 1.5 asks for 5.25, is clamped to 4, so the step is 4 / 3.5,
                // about 1.14, and zoom ends at 4.
                float factor = Math.max(1f, Math.min(4f, zoom * detector.getScaleFactor())) / zoom;
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && zoom > 1f) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            setImageMatrix(matrix);
        }
        // Stored on every event, including ACTION_DOWN and pinch moves, so a pan's first delta is
        // measured from the last seen position.
        lastX = event.getX();
        lastY = event.getY();
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }
}
