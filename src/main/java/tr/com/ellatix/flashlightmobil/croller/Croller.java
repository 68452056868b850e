/*
 * Turns a round dial into an integer progress from 0 to max, where max is read once from a
 * resource when the view is built. A touch's angle round the view centre is mapped by progressAt
 * onto a 300-degree sweep. That value goes through setProgress, which clamps it, notifies the
 * listener only on a real change and asks for a redraw. onDraw then paints the back circle, the
 * main circle, a grey track and an orange arc whose sweep is proportional to progress over max.
 * The listener hears start, each change and stop of a drag in that order.
 */
package tr.com.ellatix.flashlightmobil.croller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import tr.com.ellatix.flashlightmobil.R;

/**
 * Round dial: a back circle, a smaller main circle and a progress arc.
 * The user turns it by dragging a finger round the centre.
 */
public class Croller extends View {

    // Sweep starts bottom-left and runs clockwise (screen angles, 0 = right, 90 = down)
    private static final float START_ANGLE = 120f;
    /**
     * With the start at 120 the sweep ends at 420, that is 60 degrees, so the 60-degree gap left
     * over is centred straight down at 90.
     */
    private static final float SWEEP_ANGLE = 300f;

    private static final int TRACK_COLOR = 0xFF555555;
    private static final int PROGRESS_COLOR = 0xFFFF8800;

    /**
     * The three paints are made once and reused on every draw; arcPaint is recoloured between the
     * track and the progress arc each time.
     */
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    /**
     * Set only in init, so it stays fixed for the life of the view; progress starts at 0.
     */
    private int max;
    private int progress;
    private OnCrollerChangeListener listener;

    public Croller(Context context) {
        super(context);
        init();
    }

    public Croller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Croller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Every constructor calls init, so max is known before any touch or draw can clamp against
        // it.
        max = getResources().getInteger(R.integer.arcMax);
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(0xFFBDBDBD);
        mainPaint.setStyle(Paint.Style.FILL);
        mainPaint.setColor(0xFFEEEEEE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnCrollerChangeListener(OnCrollerChangeListener listener) {
        this.listener = listener;
    }

    public int getProgress() {
        return progress;
    }

    // Clamps to 0..max and redraws
    public void setProgress(int value) {
        // If max is 0 every value clamps to 0, so the dial can never move.
        int clamped = Math.max(0, Math.min(max, value));
        // An unchanged value returns before the listener, so a drag that stays on one step reports
        // nothing and draws nothing.
        if (clamped == progress) {
            return;
        }
        progress = clamped;
        if (listener != null) {
            listener.onProgressChanged(this, progress);
        }
        invalidate();
    }

    public void setBackCircleColor(int color) {
        backPaint.setColor(color);
        invalidate();
    }

    public void setMainCircleColor(int color) {
        mainPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // Before layout the size is 0; returning here avoids drawing with a zero or negative
        // radius.
        if (radius <= 0) {
            return;
        }

        canvas.drawCircle(cx, cy, radius, backPaint);
        canvas.drawCircle(cx, cy, radius * 0.7f, mainPaint);

        // Progress arc sits in the ring between the two circles
        float stroke = radius * 0.1f;
        // A stroke of 0.1 radius centred at 0.85 covers 0.8 to 0.9 of the radius, inside the back
        // circle's edge at 1.0 and clear of the main circle at 0.7.
        float arcRadius = radius * 0.85f;
        arcPaint.setStrokeWidth(stroke);
        arcRect.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);

        // The track is drawn first so the orange arc is painted over it.
        arcPaint.setColor(TRACK_COLOR);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        // The max check keeps the division below from dividing by zero; with no progress no arc is
        // drawn at all.
        if (max > 0 && progress > 0) {
            arcPaint.setColor(PROGRESS_COLOR);
            // The float constant makes this float arithmetic, so progress at half of max sweeps
            // 150 degrees, not a rounded integer.
            canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * progress / max, false, arcPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    // Stops a scrolling parent from taking over the gesture once the finger moves,
                    // so the whole drag reaches this view.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    // Start is reported before the first setProgress, so the listener sees a start
                    // before any change from the same touch.
                    listener.onStartTrackingTouch(this);
                }
                setProgress(progressAt(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        // Returning true for every action, including ACTION_DOWN, is what makes the view receive
        // the MOVE and UP events that follow.
        return true;
    }

    // Maps a touch point to progress from its angle round the view centre
    private int progressAt(float x, float y) {
        // Screen y grows downwards, so atan2 gives 0 for a point to the right, 90 straight below
        // and -90 straight above.
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        // Java's % keeps the sign, so 360 is added before a second % to land in 0..360; a point
        // straight above gives ((-90 - 120) % 360 + 360) % 360 = 150.
        double along = ((angle - START_ANGLE) % 360 + 360) % 360;
        // Only the 60-degree gap at the bottom gives more than 300; below centre along is 330,
        // exactly the midpoint, which is not less than 330 and so maps to 0.
        if (along > SWEEP_ANGLE) {
            // Dead zone: snap to the nearer end
            return along < (SWEEP_ANGLE + 360) / 2 ? max : 0;
        }
        // Straight above gives 150 of 300 degrees, so half of max; with max 100, a point to the
        // right (along 240) would give 80.
        return (int) Math.round(along * max / SWEEP_ANGLE);
    }
}
