/*
 * Builds a ValueAnimator that runs a float from 0 to 1, or from 1 to 0 when reversed. Each chained
 * setter configures the animator at once and returns the builder. Only the end listener waits
 * until build(), which wraps it in an animator listener. Update listeners are wrapped as they are
 * added and receive the current float value.
 */
package app.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

public class ValueAnimatorBuilder {

    public final ValueAnimator animator;

    public EndListener endListener;

    public ValueAnimatorBuilder() {
        this(false);
    }

    /**
     * The animator is created here, so every setter acts on this one instance; reverse only swaps
     * the start and end values.
     */
    public ValueAnimatorBuilder(boolean reverse) {
        animator = reverse
                ? ValueAnimator.ofFloat(1f, 0f)
                : ValueAnimator.ofFloat(0f, 1f);
    }

    public ValueAnimator build() {
        // Without an end listener, build() returns the animator with no end callback attached.
        if (endListener != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    endListener.onEnd();
                }
            });
        }
        return animator;
    }

    public ValueAnimatorBuilder setStartDelay(long startDelay) {
        animator.setStartDelay(startDelay);
        return this;
    }

    public ValueAnimatorBuilder setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public ValueAnimatorBuilder setInterpolator(TimeInterpolator timeInterpolator) {
        animator.setInterpolator(timeInterpolator);
        return this;
    }

    public ValueAnimatorBuilder setEndListener(EndListener endListener) {
        this.endListener = endListener;
        return this;
    }

    public ValueAnimatorBuilder addUpdateListener(final UpdateListener listener) {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animator was built with ofFloat, so the animated value is a Float and
                // unboxes to the listener's float.
                listener.onUpdate((Float) animation.getAnimatedValue());
            }
        });
        return this;
    }

    public ValueAnimatorBuilder setRepeatCount(int repeatCount) {
        animator.setRepeatCount(repeatCount);
        return this;
    }

    public interface UpdateListener {

        void onUpdate(float value);
    }

    public interface EndListener {

        void onEnd();
    }
}
