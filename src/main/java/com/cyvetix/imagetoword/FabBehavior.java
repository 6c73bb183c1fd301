/*
 * CoordinatorLayout behavior that moves a LinearLayout up while a Snackbar shows, so the bar does
 * not cover it.
 */
package com.cyvetix.imagetoword;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FabBehavior extends CoordinatorLayout.Behavior<LinearLayout> {
    private float mFabTranslationY;

    /**
     * This constructor lets the behavior be named from layout XML.
     */
    public FabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
        // Only Snackbar layouts trigger onDependentViewChanged.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, LinearLayout child, View dependency) {
        // For example, a 144-pixel snackbar fully shown (translation 0) gives -144; while sliding
        // in at 100 it gives -44; min with 0 keeps the child from moving down.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }
}
