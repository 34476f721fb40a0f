/*
 * Plays a card flip between two views: the outgoing one spins from 0 to 180 degrees about its Y
 * axis while fading out, and the incoming one spins from -180 to 0 while fading in, all four
 * animations at once.
 */
package com.norlerio.armorxmail.helper;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

/**
 * 郵件圖示翻面動畫
 */
public class FlipAnimator {

    /**
     * showBack true: back turns in and front turns out; false: the other way round.
     */
    public static void flipView(Context context, View back, View front, boolean showBack) {
        View in = showBack ? back : front;
        View out = showBack ? front : back;
        AnimatorSet flip = new AnimatorSet();
        flip.playTogether(
                ObjectAnimator.ofFloat(out, View.ROTATION_Y, 0f, 180f),
                ObjectAnimator.ofFloat(out, View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(in, View.ROTATION_Y, -180f, 0f),
                ObjectAnimator.ofFloat(in, View.ALPHA, 0f, 1f));
        // The duration is the platform's short animation time, in milliseconds.
        flip.setDuration(context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        flip.start();
    }
}
