/*
 * Draws one fading circle centred on the view at a time. animateRipple runs a one-second animator
 * from 0 to 1 whose value is kept in fraction, and that value sets both the paint's alpha and, in
 * onDraw, the circle's radius. stopRipple cancels any running animator and resets fraction, so
 * nothing is drawn until the next ripple.
 */
package tr.com.ellatix.flashlightmobil.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Draws one ripple at a time: a circle that grows from the view's centre, where the power button
 * sits, to its nearest edge and fades out.
 */
public class RippleView extends View {

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null whenever no ripple has been started or stopRipple has run.
     */
    ValueAnimator animator;
    /**
     * Zero means onDraw paints nothing.
     */
    float fraction;

    public RippleView(Context context) {
        super(context);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * colorRes is a colour resource id, such as R.color.rippelColorBlue.
     */
    public void setRippleColor(int colorRes) {
        paint.setColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * The callers' x and y name no place on the layout: each ripple is centred on the view.
     */
    public void animateRipple(float x, float y) {
        // Cancelling the old animator first means two animators never write fraction at the same
        // time.
        stopRipple();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                // At fraction 0.5 the alpha is 127 and the radius is a quarter of the smaller
                // side; at 1 the circle has full size and is fully transparent.
                paint.setAlpha((int) (255 * (1 - fraction)));
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRipple() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        fraction = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (fraction > 0) {
            // The radius reaches half the smaller side, so the circle touches the nearest edge and
            // never leaves the view.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, fraction * Math.min(getWidth(), getHeight()) / 2f, paint);
        }
    }
}
