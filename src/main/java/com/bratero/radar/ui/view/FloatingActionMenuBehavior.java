/*
 * Keeps a floating action menu in a CoordinatorLayout above a snackbar. The layout calls
 * onDependentViewChanged whenever the snackbar moves and onDependentViewRemoved when it goes away.
 * Each call sets the menu's vertical offset from the snackbar's height and offset.
 */
package com.bratero.radar.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.snackbar.Snackbar;

@SuppressWarnings({ "UnusedDeclaration" })
public class FloatingActionMenuBehavior extends CoordinatorLayout.Behavior<FloatingActionMenu> {
    @SuppressWarnings({ "UnusedDeclaration" })
    public FloatingActionMenuBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionMenu child, View dependency) {
        // Only snackbar layouts are tracked; any other sibling leaves the menu where it is.
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionMenu child, View dependency) {
        // Clamped to at most 0, so the menu only moves up: a 120 px snackbar at rest gives -120,
        // and one still slid 120 px down gives 0.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, FloatingActionMenu child, View dependency) {
        // Clamped to at least 0, so a snackbar whose offset is no more than its height puts the
        // menu back at 0.
        float translationY = Math.max(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        super.onDependentViewRemoved(parent, child, dependency);
    }
}
