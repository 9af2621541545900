/*
 * Base screen that subclasses fill in through abstract hooks. onCreate() sets the content and then
 * configures the support action bar. onPostCreate() sends the default toolbar colors and queues
 * onDelayedAdLoad() to run after creation. onOptionsItemSelected() handles Up: it either reopens
 * the first class in getParentClassNamesArray() or just finishes. ThemeHelper checks the
 * activity's manifest theme by name.
 */
package com.mivorio.dev546104.app988566;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's content, its toolbar title and the toolbar's Up
 * to the parent screen named by getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether an activity runs under a theme whose name holds a given word. */
    public static class ThemeHelper {
        /**
         * Reads the theme set for this activity in the manifest; 0 means none, which never
         * matches. Only the entry name is lowercased, so name must be lowercase: "dark" matches an
         * entry such as AppDarkTheme, "Dark" matches nothing.
         */
        public boolean hasTheme(Activity activity, String name) {
            try {
                int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
                return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase().contains(name);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        // getSupportActionBar() is null when the theme supplies no action bar, and then this setup
        // is skipped.
        if (bar != null) {
            if (isToolbarEnabled()) {
                // Up is offered only with at least one parent name, because
                // onOptionsItemSelected() opens the entry at index 0.
                bar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
            } else {
                bar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No swatch is taken from an image here: -1 tells the screen to keep its theme's colors.
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // A screen finished before the posted task runs skips its delayed load.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * An overload, not the framework callback: true when either the framework or the caller
     * reports the menu handled.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu) || handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen goes back to the screen that opened it; any other to its parent.
            if (!isDetailActivity()) {
                Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                // CLEAR_TOP with SINGLE_TOP reuses a parent already on the back stack, closing the
                // screens above it and passing it this intent instead of making a new instance.
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
