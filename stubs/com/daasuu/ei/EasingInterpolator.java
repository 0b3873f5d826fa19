// Stand-in for com.daasuu:EasingInterpolator com.daasuu.ei.EasingInterpolator (not served here;
// ShineButton's ShineAnimator/ShineView call new EasingInterpolator(Ease) and pass it to
// setInterpolator(TimeInterpolator)).
package com.daasuu.ei;

import android.animation.TimeInterpolator;

public class EasingInterpolator implements TimeInterpolator {
    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        switch (ease) {
            case QUART_OUT:
            default:
                // quartic ease-out: 1 - (1 - t)^4
                float inv = 1f - input;
                return 1f - inv * inv * inv * inv;
        }
    }
}
