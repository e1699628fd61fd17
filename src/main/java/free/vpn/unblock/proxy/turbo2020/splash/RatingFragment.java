/*
 * Shows a rating card in which five stars slide in and pulse, then a looping hint animation plays
 * until the user taps a star, the rate text, the hint or the cancel button. onViewCreated binds
 * the views and posts the staggered star intro. When the last star's pulse ends, the stars are
 * reset and the loop of loopImage and dotImage starts. loopRunnable then restarts that loop every
 * 2100 ms until setRating, finishRating, cancel or onDestroyView removes it. A chosen rating
 * either opens the store listing or the feedback screen, records a preference flag and hides the
 * fragment through hideFragment.
 */
package free.vpn.unblock.proxy.turbo2020.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.activity.VpnMainActivity;
import free.vpn.unblock.proxy.turbo2020.ad.AdController;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;

import org.json.JSONObject;

public class RatingFragment extends Fragment {

    /**
     * Host activity cached in onCreate and used as the Context for resources, preferences and
     * intents throughout.
     */
    private Context activity;
    /**
     * All delayed steps are posted here, so removeCallbacks(loopRunnable) on this handler is what
     * stops the repeating loop.
     */
    private Handler handler = new Handler();
    /**
     * Reassigned by each star's posted runnables, so they hold only the most recently built
     * animators.
     */
    private Animator starAnimator, starScaleAnimator;
    /**
     * Shared between the star pulse runnables and attachResetListener; it must be set just before
     * that call for the check to see the right star.
     */
    private boolean isLastStar;
    /**
     * Built lazily by buildLoopAnimator once the hint views exist; it stays null until the last
     * star's reset step or a reused onCreateView builds it.
     */
    private AnimatorSet cardAnimator;
    private long animDuration = 500;
    /**
     * Last star count picked with setRating; the rate text passes it to finishRating.
     */
    private int rating = 0;
    private ImageView[] starViews;
    private View rateText;
    private View rootView;
    private ImageView dotImage;
    private ImageView loopImage;
    /**
     * Slide-in start offset in pixels, computed once on first use; 0 means not yet computed.
     */
    private float translationDistance = 0;
    /**
     * Puts both hint images back to the loop's start pose (no offset, full alpha, zero scale),
     * restarts the set and re-posts itself. The loop's last animators end at 800 + 1200 = 2000 ms,
     * so the 2100 ms repeat leaves a 100 ms pause between cycles.
     */
    private Runnable loopRunnable = new Runnable() {
        @Override
        public void run() {
            loopImage.setTranslationX(0);
            loopImage.setTranslationY(0);
            loopImage.setAlpha(1f);
            loopImage.setScaleX(0f);
            loopImage.setScaleY(0f);

            dotImage.setTranslationX(0);
            dotImage.setTranslationY(0);
            dotImage.setAlpha(1f);
            dotImage.setScaleX(0f);
            dotImage.setScaleY(0f);
            try {
                cardAnimator.cancel();
                cardAnimator.start();
                handler.removeCallbacks(loopRunnable);
                handler.postDelayed(loopRunnable, 2100);
            } catch (NullPointerException e) {
                handler.removeCallbacks(loopRunnable);
                hideFragment();
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.textViewRate) {
                // Only the codes "??" and "US" send a low rating to the store listing; every other
                // code opens the feedback screen.
                String cc = AppUtils.getCountryCode(activity);
                if (TextUtils.equals(cc, "??") || TextUtils.equals(cc, "US")) {
                    finishRating(rating);
                } else {
                    openFeedback();
                }

            } else if (id == R.id.imageViewStar1) {
                setRating(1);

            } else if (id == R.id.imageViewStar2) {
                setRating(2);

            } else if (id == R.id.imageViewStar3) {
                setRating(3);

            } else if (id == R.id.imageViewStar4) {
                setRating(4);
                // A missing config or a missing "4_star_rate" key counts as true, so four stars go
                // to the store unless the config sets it false.
                JSONObject config = AppUtils.getChannelConfig(activity, "app_config");
                boolean doRate4 = config == null || config.optBoolean("4_star_rate", true);
                if (doRate4) {
                    // The 300 ms delay lets the filled stars from setRating show before the store
                    // opens and the card is hidden.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishRating(4);
                        }
                    }, 300);
                }

            } else if (id == R.id.imageViewStar5 || id == R.id.loopImageView) {
                setRating(5);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishRating(5);
                    }
                }, 300);

            } else if (id == R.id.cancelImageView) {
                handler.removeCallbacks(loopRunnable);
                hideFragment();
                // Stored so the card is recorded as dismissed; the same key is also written for
                // ratings of three stars or fewer.
                AppUtils.getPrefs(activity).edit().putBoolean("cancel_rate_card", true).apply();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            if (cardAnimator == null) {
                cardAnimator = buildLoopAnimator();
            }
            loopImage.setVisibility(View.VISIBLE);
            dotImage.setVisibility(View.VISIBLE);
            cardAnimator.cancel();
            cardAnimator.start();
            handler.removeCallbacks(loopRunnable);
            handler.postDelayed(loopRunnable, 2100);
            return rootView;
        }
        return inflater.inflate(R.layout.fragment_rating, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the loop while the view is detached; the views themselves stay in rootView for
        // reuse by onCreateView.
        if (cardAnimator != null && cardAnimator.isRunning()) {
            cardAnimator.cancel();
        }
        handler.removeCallbacks(loopRunnable);
        loopImage.setVisibility(View.INVISIBLE);
        dotImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        dotImage = view.findViewById(R.id.dotImageView);
        loopImage = view.findViewById(R.id.loopImageView);
        rateText = view.findViewById(R.id.textViewRate);
        // The rate text stays GONE until setRating reveals it for a rating below four.
        rateText.setOnClickListener(clickListener);
        loopImage.setOnClickListener(clickListener);
        rateText.setVisibility(View.GONE);
        view.findViewById(R.id.cancelImageView).setOnClickListener(clickListener);

        TextView descView = view.findViewById(R.id.tv_rating_desc);
        String desc = getString(R.string.text_worth_5_star);
        // The color span is only applied when "100%" occurs after the first character; at index 0
        // or when it is absent the text keeps the layout's plain string. The span covers exactly
        // the four characters of "100%".
        int index = desc.indexOf("100%");
        if (index > 0) {
            SpannableString spannableString = new SpannableString(desc);
            spannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.vpn_connected_color)),
                    index, index + 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            descView.setText(spannableString);
        }

        starViews = new ImageView[5];
        starViews[0] = view.findViewById(R.id.imageViewStar1);
        starViews[1] = view.findViewById(R.id.imageViewStar2);
        starViews[2] = view.findViewById(R.id.imageViewStar3);
        starViews[3] = view.findViewById(R.id.imageViewStar4);
        starViews[4] = view.findViewById(R.id.imageViewStar5);

        // Slide-ins start 200, 250, 300, 350 and 400 ms after the view is created. For the last
        // star the 500 ms slide ends at 900 ms, and its pulse starts 300 ms later at 1200 ms.
        long delay = 200;
        for (int i = 0; i < starViews.length; i++) {
            starViews[i].setOnClickListener(clickListener);
            final ImageView starView = starViews[i];
            // Only index 4 is flagged, so only the fifth star's pulse gets the reset listener.
            final boolean lastStar = i == 4;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    starAnimator = buildSlideInAnimator(starView);
                    starAnimator.setInterpolator(new DecelerateInterpolator());
                    starAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // Making the star visible on start means it first appears at the
                            // off-screen offset rather than at its resting place.
                            starView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    starScaleAnimator = buildPulseAnimator(starView);
                                    starScaleAnimator.start();
                                    // Each star switches to the filled icon as its pulse begins.
                                    starView.setImageResource(R.drawable.ic_start_1);
                                    isLastStar = lastStar;
                                    attachResetListener(starScaleAnimator);
                                }
                            }, 300);
                        }
                    });
                    starAnimator.start();
                }
            }, delay);
            delay += 50;
        }

    }

    private AnimatorSet buildLoopAnimator() {
        // The 24 dp offset is converted to pixels; for example at density 2 the images start 48 px
        // away on each axis.
        float translationDis = activity.getResources().getDisplayMetrics().density * 24;
        // In right-to-left layouts the horizontal start offset is negated, so the images come from
        // the other side while still rising from below.
        boolean isRtl = activity.getResources().getBoolean(R.bool.is_right_to_left);

        // scale
        ObjectAnimator scaleIn = ObjectAnimator.ofFloat(loopImage, View.SCALE_X, 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f);
        ObjectAnimator scaleInY = ObjectAnimator.ofFloat(loopImage, View.SCALE_Y, 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f);
        // Phase one (0 to 800 ms): both images grow from zero to full size in the first 200 ms
        // while sliding to their resting place over 800 ms.
        scaleIn.setDuration(200);
        scaleInY.setDuration(200);
        // alpha
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(loopImage, View.ALPHA, 1.0f, 0.8f, 1.0f, 0.8f, 1.0f, 0.8f);
        alphaAnim.setDuration(1200);
        // Phase two (800 to 2000 ms): alpha flickers between 1.0 and 0.8 while the scale pulses
        // around 1.0.
        alphaAnim.setStartDelay(800);
        // translationXY
        ObjectAnimator xMoveAnim = isRtl ? ObjectAnimator.ofFloat(loopImage, View.TRANSLATION_X, -translationDis, -translationDis * 0.8f, -translationDis * 0.6f, -translationDis * 0.4f, -translationDis*0.2f, 0) :
                ObjectAnimator.ofFloat(loopImage, View.TRANSLATION_X, translationDis, translationDis * 0.8f, translationDis * 0.6f, translationDis * 0.4f, translationDis*0.2f, 0);
        ObjectAnimator yMoveAnim = ObjectAnimator.ofFloat(loopImage, View.TRANSLATION_Y, translationDis, translationDis * 0.8f, translationDis * 0.6f, translationDis * 0.4f, translationDis*0.2f, 0);
        xMoveAnim.setDuration(800);
        yMoveAnim.setDuration(800);
        //scaleBig
        ObjectAnimator bigX = ObjectAnimator.ofFloat(loopImage, View.SCALE_X, 1.1f, 1.0f, 0.9f, 1.0f, 1.1f, 1.0f);
        ObjectAnimator bigY = ObjectAnimator.ofFloat(loopImage, View.SCALE_Y, 1.1f, 1.0f, 0.9f, 1.0f, 1.1f, 1.0f);
        bigX.setStartDelay(800);
        bigX.setDuration(1200);
        bigY.setStartDelay(800);
        bigY.setDuration(1200);

        // dot animator
        // scale
        ObjectAnimator dotScaleIn = ObjectAnimator.ofFloat(dotImage, View.SCALE_X, 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f);
        ObjectAnimator dotScaleInY = ObjectAnimator.ofFloat(dotImage, View.SCALE_Y, 0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f);
        dotScaleIn.setDuration(200);
        dotScaleInY.setDuration(200);
        // alpha
        ObjectAnimator dotAlphaAnim = ObjectAnimator.ofFloat(dotImage, View.ALPHA, 1.0f, 0.8f, 1.0f, 0.8f, 1.0f, 0.8f);
        dotAlphaAnim.setDuration(1200);
        dotAlphaAnim.setStartDelay(800);
        // translationXY
        ObjectAnimator dotXMoveAnim = isRtl ? ObjectAnimator.ofFloat(dotImage, View.TRANSLATION_X, -translationDis, -translationDis  * 0.8f, -translationDis  * 0.6f, -translationDis  * 0.4f, -translationDis * 0.2f, 0) :
                ObjectAnimator.ofFloat(dotImage, View.TRANSLATION_X, translationDis, translationDis  * 0.8f, translationDis  * 0.6f, translationDis  * 0.4f, translationDis * 0.2f, 0);
        ObjectAnimator dotYMoveAnim = ObjectAnimator.ofFloat(dotImage, View.TRANSLATION_Y, translationDis, translationDis  * 0.8f, translationDis  * 0.6f, translationDis  * 0.4f, translationDis * 0.2f, 0);
        dotXMoveAnim.setDuration(800);
        dotYMoveAnim.setDuration(800);
        //scaleBig
        ObjectAnimator dotBigX = ObjectAnimator.ofFloat(dotImage, View.SCALE_X, 0.9f, 1.0f, 1.1f, 1.0f, 0.9f, 1.0f);
        ObjectAnimator dotBigY = ObjectAnimator.ofFloat(dotImage, View.SCALE_Y, 0.9f, 1.0f, 1.1f, 1.0f, 0.9f, 1.0f);
        dotBigX.setStartDelay(800);
        dotBigX.setDuration(1200);
        dotBigY.setStartDelay(800);
        dotBigY.setDuration(1200);

        AnimatorSet cardAnimatorSet = new AnimatorSet();
        // All fourteen animators play together, so the phases come only from their start delays
        // and durations.
        cardAnimatorSet.playTogether(scaleIn, scaleInY, alphaAnim, xMoveAnim, yMoveAnim, bigX, bigY, dotScaleIn, dotScaleInY,
                dotAlphaAnim, dotXMoveAnim, dotYMoveAnim, dotBigX, dotBigY);
        return cardAnimatorSet;
    }

    /**
     * Hides the fragment rather than removing it, which keeps the view for reuse by onCreateView.
     * It first looks up the fragment tagged "rating" in the host. If the host is not a
     * FragmentActivity, it falls back to this fragment's own manager. commitAllowingStateLoss
     * avoids an exception when state is already saved, and executePendingTransactions applies the
     * hide at once.
     */
    private void hideFragment() {
        if (activity instanceof FragmentActivity) {
            Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("rating");
            if (fragment != null) {
                ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
                ((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
            }
        } else if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Timing from the last star: its pulse ends at about 1700 ms, the stars reset 500 ms later at
     * about 2200 ms, and the loop starts about 2700 ms after the view was created.
     */
    private void attachResetListener(Animator animator) {
        // Each star's pulse runnable sets the field just before the call, so only the last star
        // resets the stars.
        if (isLastStar) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Returns all five stars to the empty icon before the loop hint
                            // starts.
                            starViews[0].setImageResource(R.drawable.ic_start_0);
                            starViews[1].setImageResource(R.drawable.ic_start_0);
                            starViews[2].setImageResource(R.drawable.ic_start_0);
                            starViews[3].setImageResource(R.drawable.ic_start_0);
                            starViews[4].setImageResource(R.drawable.ic_start_0);
                            loopImage.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (cardAnimator == null) {
                                        cardAnimator = buildLoopAnimator();
                                    }
                                    loopImage.setVisibility(View.VISIBLE);
                                    dotImage.setVisibility(View.VISIBLE);
                                    cardAnimator.cancel();
                                    cardAnimator.start();
                                    handler.removeCallbacks(loopRunnable);
                                    handler.postDelayed(loopRunnable, 2100);
                                }
                            }, 500);
                        }
                    }, 500);
                }
            });
        }
    }

    /**
     * Hides the card and then opens the feedback screen.
     */
    private void openFeedback() {
        hideFragment();
        if (activity instanceof VpnMainActivity) {
            AdController adController = ((VpnMainActivity) activity).getAdController();
            // Only done when the host is a VpnMainActivity that returns a non-null AdController.
            if (adController != null) {
                adController.markAdShown();
            }
        }
        Intent intent = new Intent(activity, ACFeedbackActivity.class);
        // User id, token and the email flag are added only when user info is loaded; otherwise the
        // intent carries no extras.
        if (UserManager.userInfo != null) {
            intent.putExtra("user_id", UserManager.userInfo.userId);
            intent.putExtra("token", UserManager.userInfo.token);
            intent.putExtra("email_required", UserManager.isVip());
        }
        startActivity(intent);
    }

    /**
     * Stops the loop hint and fills stars up to the choice; for example star 3 gives indexes 0 to
     * 2 the filled icon and indexes 3 and 4 the ic_start_2 icon. It does not leave the card: four
     * and five stars rely on the caller's delayed finishRating.
     */
    private void setRating(int star) {
        if (cardAnimator != null && cardAnimator.isRunning()) {
            cardAnimator.cancel();
        }
        loopImage.setVisibility(View.INVISIBLE);
        dotImage.setVisibility(View.INVISIBLE);
        handler.removeCallbacks(loopRunnable);
        rating = star;
        for (int i = 0; i < starViews.length; i++) {
            starViews[i].setImageResource(star > i ? R.drawable.ic_start_1 : R.drawable.ic_start_2);
        }
        // The isShown check fades the rate text in only the first time a rating below four is
        // picked.
        if (star < 4 && !rateText.isShown()) {
            rateText.setVisibility(View.VISIBLE);
            Animation animation = new AlphaAnimation(0f, 1.0f);
            animation.setDuration(500);
            rateText.startAnimation(animation);
        }
        if (star <= 3) {
            AppUtils.getPrefs(activity).edit().putBoolean("cancel_rate_card", true).apply();
        }
    }

    /**
     * Stops the loop, hides the card and opens the store listing for this app's own package. Only
     * ratings above three set the rating_client flag, so a low rating sent from the rate text
     * opens the store without it.
     */
    private void finishRating(int star) {
        if (cardAnimator != null && cardAnimator.isRunning()) {
            cardAnimator.cancel();
        }
        loopImage.setVisibility(View.INVISIBLE);
        dotImage.setVisibility(View.INVISIBLE);
        handler.removeCallbacks(loopRunnable);
        hideFragment();
        AppUtils.openPlayStore(activity, activity.getPackageName());
        if (star > 3) {
            AppUtils.getPrefs(activity).edit().putBoolean("rating_client", true).apply();
        }
    }

    /**
     * For example, on a screen 1080 px wide each star starts 864 px to the right and slides to 0
     * over animDuration.
     */
    private Animator buildSlideInAnimator(View starView) {
        if (translationDistance == 0) {
            translationDistance = activity.getResources().getDisplayMetrics().widthPixels * 0.8f;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(starView, "translationX", translationDistance, 0).setDuration(animDuration);
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }

    /**
     * Scales the star from 0 up to 1.3 and back to 1 on both axes over animDuration, 500 ms.
     */
    private AnimatorSet buildPulseAnimator(View starView) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(starView, "scaleX", 0, 1.3f, 1f).setDuration(animDuration);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(starView, "scaleY", 0, 1.3f, 1f).setDuration(animDuration);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY);
        return set;
    }

}
