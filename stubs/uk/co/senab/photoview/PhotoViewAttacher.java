// Stand-in for PhotoView's PhotoViewAttacher: zooms an ImageView through an image matrix. A double tap
// toggles 1x/2x at the tap, a pinch scales (1x to 3x), a drag pans while zoomed, a single tap calls the listener.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener {

    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private final ImageView.ScaleType originalScaleType;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /** The zoom on top of the view's own fitting; null at 1x. */
    private Matrix zoom;
    private float scale = 1f;
    private OnViewTapListener viewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        originalScaleType = imageView.getScaleType();
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (viewTapListener != null) {
                    viewTapListener.onViewTap(PhotoViewAttacher.this.imageView, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The library's double tap steps through its minimum, medium and maximum scales
                // (1, 1.75 and 3 by default), whereas this stub only flips between 1x and 2x.
                zoomBy(scale > 1f ? 1f / scale : 2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom != null) {
                    // Panning here has no bounds, so a zoomed image can be dragged past the view's
                    // edges, whereas the library keeps the image edges within the view.
                    zoom.postTranslate(-distanceX, -distanceY);
                    apply();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                zoomBy(target / scale, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        imageView.setOnTouchListener(this);
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        scale *= factor;
        if (scale <= 1.001f) {
            scale = 1f;
            zoom = null;
            imageView.setScaleType(originalScaleType);
            return;
        }
        if (zoom == null) {
            zoom = new Matrix();
        }
        zoom.postScale(factor, factor, focusX, focusY);
        apply();
    }

    /** The drawable fitted to the view (centred, as fitCenter draws it), then the zoom. */
    private void apply() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, imageView.getWidth(), imageView.getHeight()), Matrix.ScaleToFit.CENTER);
        matrix.postConcat(zoom);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setImageMatrix(matrix);
    }

    public interface OnViewTapListener {

        void onViewTap(View view, float x, float y);
    }
}
