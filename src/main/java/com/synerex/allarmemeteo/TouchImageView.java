package com.synerex.allarmemeteo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that zooms: at zoom 1 the image fits the view and is centred; a pinch zooms up
 * to MAX_ZOOM around the fingers, and one finger drags the zoomed image. The image is never
 * dragged past its edges.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;

    /**
     * Null while the ImageView constructor runs, which may already set a drawable.
     */
    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setScaleType(ScaleType.MATRIX);
        resetMatrix();
    }

    /**
     * Sets the zoom, 1 being the whole image fitted in the view, and centres the image. The value
     * is kept between 1 and MAX_ZOOM.
     */
    public void setZoom(float scale) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
        resetMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /**
     * Fits the image in the view, then applies the zoom around the view's centre. Does nothing
     * until there is an image and the view has a size.
     */
    private void resetMatrix() {
        Drawable drawable = getDrawable();
        if (matrix == null || drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        if (imageWidth <= 0 || imageHeight <= 0)
            return;
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float fitScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((viewWidth - imageWidth * fitScale) / 2, (viewHeight - imageHeight * fitScale) / 2);
        matrix.postScale(zoom, zoom, viewWidth / 2, viewHeight / 2);
        keepInView();
        setImageMatrix(matrix);
    }

    /**
     * Centres the image on an axis where it is smaller than the view, otherwise moves it back so
     * that no empty space shows at an edge.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
                correction(bounds.top, bounds.bottom, getHeight()));
    }

    private static float correction(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize)
            return (viewSize - size) / 2 - start;
        if (start > 0)
            return -start;
        if (end < viewSize)
            return viewSize - end;
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Goes on dragging with a finger that stays down.
                int remaining = (event.getActionIndex() == 0) ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float x = event.getX();
                    float y = event.getY();
                    matrix.postTranslate(x - lastX, y - lastY);
                    keepInView();
                    setImageMatrix(matrix);
                    lastX = x;
                    lastY = y;
                }
                break;
            default:
                break;
        }
        // While zoomed, a drag moves the image instead of the pager holding this view.
        ViewParent parent = getParent();
        if (parent != null)
            parent.requestDisallowInterceptTouchEvent(zoom > MIN_ZOOM);
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
            float factor = newZoom / zoom;
            zoom = newZoom;
            matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            keepInView();
            setImageMatrix(matrix);
            return true;
        }
    }
}
