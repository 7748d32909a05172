/*
 * Base for fragments shown by adding them to a container view and hidden by removing them. A
 * displayed flag, checked together with isAdded, stops duplicate transactions. Commits allow state
 * loss, and any failure is logged rather than thrown.
 */
package com.lorrorio.code.android.web;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;

import java.util.logging.Logger;

public abstract class HidableFragment extends Fragment {

    /**
     * Our logger.
     */
    private static final Logger log = Logger.getLogger(SplashScreenFragment.class.getName());

    /**
     * True if we are displayed in UI.
     */
    protected boolean displayed;

    /**
     * Show the fragment.
     */
    public void show(FragmentManager fm, View contentView) {
        if(displayed || isAdded()) return; // Already shown

        // The flag is set before committing because the commit runs later, so a second show in
        // between is still refused.
        displayed = true;
        try {
            fm.beginTransaction().add(contentView.getId(), this, null).commitAllowingStateLoss();
        } catch (Exception e) {
            log.warning("[SPLASHS] " + e.getMessage());
        }
    }

    /**
     * Hide the fragment.
     */
    public void hide(FragmentManager fm) {
        // Both the flag and isAdded must be true before a removal is sent.
        if(!displayed || !isAdded()) return; // Already hidden

        this.displayed = false;
        try {
            fm.beginTransaction().remove(this).commitAllowingStateLoss();
        } catch (Exception e) {
            log.warning("[SPLASH] " + e.getMessage());
        }
    }

    public boolean isDisplayed() {
        return displayed;
    }

    /**
     * This only changes the flag and does not add or remove the fragment.
     */
    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }
}
