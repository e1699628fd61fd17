/*
 * Draws a filled circle behind the image that grows and fades, over and over. startSpread runs a
 * repeating 1.5 s animation from 0 to 1 into spread, and each frame redraws. onDraw paints the
 * circle before the image, scaling its radius from 60% to 100% of half the smaller side while its
 * alpha falls from 96 to 0. Detaching from the window cancels the animation.
 */
package free.vpn.unblock.proxy.turbo2020.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The splash logo: rings spread out from behind it and fade.
 */
public class SpreadImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float spread;

    public SpreadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF2E7D32);
    }

    public void startSpread() {
        // A second call is ignored while an animation is running.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // spread stays within 0 to 1; invalidate asks for a redraw so onDraw picks up the
                // new value.
                spread = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            // Nulled so a later startSpread can start the animation again.
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // For example, spread 0 gives alpha 96, 0.5 gives 48 and 1 gives 0.
        paint.setAlpha((int) (96 * (1 - spread)));
        // For example, in a 200 by 100 view the base radius is 50, so the circle grows from 30 at
        // spread 0 to 50 at spread 1.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * (0.6f + 0.4f * spread), paint);
        // The image is drawn after the circle, so it covers it.
        super.onDraw(canvas);
    }
}
