/*
 * Draws a horizontal wheel of tick marks and keeps its angle between 0 and 360 degrees. Sideways
 * drags change the angle in proportion to the finger's travel over the view width. setDegreesAngle
 * clamps each new angle, reports it to the listener in radians only when it changes, and asks for
 * a redraw. onDraw places the marks as if on a turning cylinder from the current angle, and lastX
 * carries the previous finger x from one touch event to the next.
 */
package tr.com.ellatix.flashlightmobil.horizontalwheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal wheel with tick marks, turned by dragging sideways.
 * The angle is kept between 0 and 360 degrees.
 */
public class HorizontalWheelView extends View {

    // Called whenever the wheel angle changes.
    public interface Listener {
        /**
         * Receives the new angle in radians, for example 45 degrees arrives as about 0.785.
         */
        void onRotationChanged(double radians);
    }

    /**
     * Gives 36 marks round the wheel, of which only those on the front half are drawn at any
     * moment.
     */
    private static final int MARK_STEP_DEGREES = 10;
    private static final double MAX_DEGREES = 360.0;

    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centrePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Listener listener;
    private double degreesAngle = 0.0;
    /**
     * Only meaningful after an ACTION_DOWN; each move measures its step from here.
     */
    private float lastX;

    public HorizontalWheelView(Context context) {
        this(context, null);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalWheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Stroke widths are scaled by screen density so the lines keep the same physical thickness
        // on every screen.
        float density = context.getResources().getDisplayMetrics().density;
        // Light colours so the wheel shows on a black screen
        markPaint.setColor(Color.LTGRAY);
        markPaint.setStrokeWidth(2 * density);
        centrePaint.setColor(Color.WHITE);
        centrePaint.setStrokeWidth(3 * density);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public double getDegreesAngle() {
        return degreesAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float centreX = width / 2f;
        // The cylinder's radius is half the width, so a mark 90 degrees from the front would sit
        // exactly on the view's edge.
        float radius = width / 2f;
        float top = height * 0.25f;
        float bottom = height * 0.75f;

        // Marks sit on a cylinder seen from the front; only the front half is drawn
        for (int mark = 0; mark < 360; mark += MARK_STEP_DEGREES) {
            // A mark whose offset is 0 sits at the centre; raising the angle raises every offset,
            // so the marks slide right, following a rightward drag.
            double offset = Math.toRadians(degreesAngle - mark);
            double depth = Math.cos(offset);
            // A cosine at or below zero means the mark faces away from the viewer, so it is
            // skipped.
            if (depth <= 0) {
                continue;
            }
            float x = centreX + (float) (radius * Math.sin(offset));
            // Fade marks towards the edges
            markPaint.setAlpha((int) (80 + 175 * depth));
            canvas.drawLine(x, top, x, bottom, markPaint);
        }

        // Fixed centre marker
        canvas.drawLine(centreX, 0, centreX, height, centrePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                // Returning true on DOWN is needed for this view to receive the MOVE events that
                // turn the wheel.
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                int width = getWidth();
                // The width check avoids dividing by zero before layout; lastX is still updated so
                // the next move starts from the right place.
                if (width > 0) {
                    // Dragging the full width turns the wheel by 180 degrees
                    setDegreesAngle(degreesAngle + (x - lastX) / (double) width * 180.0);
                }
                lastX = x;
                return true;
            default:
                // Up, cancel and other actions get the default View handling, which changes
                // nothing here.
                return super.onTouchEvent(event);
        }
    }

    // Clamps to 0..360, then notifies and redraws only on a real change.
    private void setDegreesAngle(double degrees) {
        double clamped = Math.max(0.0, Math.min(MAX_DEGREES, degrees));
        // Once the angle sits at 0 or 360, further drags past that bound return here and leave the
        // listener silent.
        if (clamped == degreesAngle) {
            return;
        }
        degreesAngle = clamped;
        if (listener != null) {
            listener.onRotationChanged(Math.toRadians(degreesAngle));
        }
        invalidate();
    }
}
