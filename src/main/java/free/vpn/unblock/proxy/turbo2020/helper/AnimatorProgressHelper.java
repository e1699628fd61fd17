/*
 * Moves a ProgressBar toward a target value, either by starting the given ObjectAnimator or, when
 * AppUtils.isPowerSaveOrAnimationsOff reports true, by a CountDownTimer that sets the progress by
 * hand. All calls share one static timer, so starting a new timed animation cancels the previous
 * one. cancelAnimation and isAnimating check both the animator and that timer.
 */
package free.vpn.unblock.proxy.turbo2020.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ProgressBar;

import free.vpn.unblock.proxy.turbo2020.d.AppUtils;

import java.util.List;

public class AnimatorProgressHelper {
    /**
     * Holds the one timed animation that is running, or null. It is cleared when that animation
     * finishes or is cancelled, and isAnimating relies on that.
     */
    private static android.os.CountDownTimer countDownTimer;

    public static void animateProgress(Context context, @NonNull final ObjectAnimator animator, final int targetProgress) {
        if (AppUtils.isPowerSaveOrAnimationsOff(context)) {
            // Drive the progress bar with a timer instead of the animator
            final ProgressBar progressBar = (ProgressBar) animator.getTarget();
            final long duration = animator.getDuration();
            // The earlier timer is stopped before the null check, so a stale animation cannot keep
            // writing to a bar.
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            if (progressBar == null) {
                return;
            }
            final int startProgress = progressBar.getProgress();
            final int distance = targetProgress - startProgress;
            // Ticks every 20 ms for the length of the animator's duration.
            countDownTimer = new android.os.CountDownTimer(duration, 20) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Linear interpolation: with duration 1000, 600 ms left, start 20 and target
                    // 70, fraction is 0.4 and progress becomes 20 + 20 = 40.
                    final float fraction = (float) (duration - millisUntilFinished) / duration;
                    progressBar.setProgress(startProgress + (int) (distance * fraction));
                }

                @Override
                public void onFinish() {
                    // Fires the animator's end listeners by hand, so callers waiting on
                    // onAnimationEnd still get it although the animator never ran.
                    List<Animator.AnimatorListener> list = animator.getListeners();
                    if (list != null && !list.isEmpty()) {
                        for (Animator.AnimatorListener listener : list) {
                            listener.onAnimationEnd(animator);
                        }
                    }
                    // Sets the exact target, because tick rounding and the last tick can stop
                    // short of it.
                    progressBar.setProgress(targetProgress);
                    countDownTimer = null;
                }
            };
            countDownTimer.start();
        } else {
            animator.start();
        }
    }

    public static void cancelAnimation(ObjectAnimator animator) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    public static boolean isAnimating(ObjectAnimator animator) {
        if (animator != null) {
            // A null animator yields false even while the timer is running.
            if (animator.isRunning()) {
                return true;
            } else if (countDownTimer != null) {
                return true;
            }
        }
        return false;
    }
}
