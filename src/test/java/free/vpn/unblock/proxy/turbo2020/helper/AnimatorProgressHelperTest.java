/*
 * One Robolectric test turns on power-save mode and checks that AnimatorProgressHelper moves a
 * progress bar with a main-looper timer instead of running the ObjectAnimator. The bar must still
 * reach the target value, fire the animator's end listener and report that it is no longer
 * animating.
 */
package free.vpn.unblock.proxy.turbo2020.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnimatorProgressHelperTest {

    @Test
    public void powerSaveStepsTheBarWithATimerAndEndsLikeTheAnimator() {
        Context context = RuntimeEnvironment.getApplication();
        // Power-save mode is what makes the helper step the bar itself instead of starting the
        // animator.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        ObjectAnimator animator = ObjectAnimator.ofInt(bar, "progress", 0, 90).setDuration(1000);
        // A one-element array lets the anonymous listener record the end, since a captured local
        // must be effectively final.
        final boolean[] ended = {false};
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ended[0] = true;
            }
        });

        AnimatorProgressHelper.animateProgress(context, animator, 90);
        // The animator itself is never started, yet the helper still reports it as animating.
        assertFalse(animator.isRunning());
        assertTrue(AnimatorProgressHelper.isAnimating(animator));
        // Halfway through the 1000 ms duration, the progress must be strictly between 0 and 90.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 90);
        // Another 600 ms takes the total to 1100 ms, past the 1000 ms duration, so the bar must
        // have reached 90 and the end listener must have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertEquals(90, bar.getProgress());
        assertTrue(ended[0]);
        assertFalse(AnimatorProgressHelper.isAnimating(animator));
    }
}
