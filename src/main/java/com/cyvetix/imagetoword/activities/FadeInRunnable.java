/*
 * Swaps a loading overlay's spinner for its content: it hides the spinner, makes the content
 * visible and fades it in from transparent to opaque over 450 milliseconds.
 */
package com.cyvetix.imagetoword.activities;

import android.view.View;
import android.view.animation.AlphaAnimation;

class FadeInRunnable implements Runnable {

    private final LoadingOverlay overlay;

    FadeInRunnable(LoadingOverlay loadingOverlay) {
        this.overlay = loadingOverlay;
    }

    @Override
    public void run() {
        this.overlay.spinner.setVisibility(View.GONE);
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(450);
        this.overlay.content.setVisibility(View.VISIBLE);
        this.overlay.content.startAnimation(animation);
    }
}
