/*
 * Turns on the toolbar for home screens and leaves the base's isParentReachable() false, so no Up
 * arrow shows.
 */
package com.mivorio.dev640835.app669193;

/**
 * Base of the home screen: the top of the app, with no parent to go Up to.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected boolean isToolbarEnabled() { return true; }
}
