/*
 * Base activity whose onCreate runs in a fixed order: super, the subclass's setContentView() hook,
 * the toolbar lookup in that layout, then the Up arrow. Subclasses switch features on by
 * overriding the boolean hooks, which all default to off. They name their parents through
 * getParentClassNamesArray(), which onOptionsItemSelected uses to go Up.
 */
package com.mivorio.dev640835.app669193;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate lets the subclass set its content view through the
 * setContentView() hook, then makes R.id.toolbar the action bar when isToolbarEnabled(). Up goes
 * to the first parent named by getParentClassNamesArray() when isParentReachable().
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go Up to.
     */
    public static class ParentNavigationHelper {

        /**
         * True when the activity names a parent screen other than itself. The style is the look
         * the caller is drawn in; Up is offered in every style.
         */
        public boolean isReachable(Activity activity, String style) {
            // Other activities have no parent list to read.
            if (!(activity instanceof MivorioActivity))
                return false;
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            // A screen that names itself first is the top of its stack, so it gets no Up; a null
            // or empty array also gives false.
            return parents != null && parents.length > 0
                    && !parents[0].equals(activity.getClass().getName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, because findViewById finds R.id.toolbar only once
        // the layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the theme's action bar, if the theme has one.
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar and no toolbar was set.
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Sets the screen's layout; called by onCreate before the toolbar is looked up.
     */
    protected void setContentView() { }

    protected boolean isToolbarEnabled() { return false; }

    protected boolean isParentReachable() { return false; }

    /**
     * The default is an empty array; a subclass that returns true from isParentReachable() must
     * name at least one parent, because Up reads element 0.
     */
    public String[] getParentClassNamesArray() { return new String[0]; }

    protected boolean getHandleCustomWindowColor() { return false; }

    protected String getActivityTypeForAnalytics() { return ""; }

    protected boolean isDetailActivity() { return false; }

    /**
     * Called when the toolbar's colours are known; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int actionBarSwatchColor) { }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The options menu of a screen that inflates its own items; the flag is whether the base adds
     * items of its own, which it has none of.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Only the menu goes to the base handler, and its answer is returned as is.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // setClassName uses this context's package, so the parent must be an activity of this
            // app.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            // CLEAR_TOP brings a running parent back by closing the screens above it instead of
            // stacking a second copy; finish() then closes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        // Any other item, and home without a reachable parent, go to AppCompat's handling.
        return super.onOptionsItemSelected(item);
    }
}
