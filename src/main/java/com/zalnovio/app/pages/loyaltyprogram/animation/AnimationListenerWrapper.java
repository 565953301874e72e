package com.zalnovio.app.pages.loyaltyprogram.animation;

import android.view.animation.Animation;

/** An AnimationListener that does nothing: override what you need. */
public class AnimationListenerWrapper implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
