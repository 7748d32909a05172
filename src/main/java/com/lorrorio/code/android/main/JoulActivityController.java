/*
 * Lets callers read and replace an AppState held by the implementer.
 */
package com.lorrorio.code.android.main;

import com.lorrorio.code.android.AppState;

public interface JoulActivityController {

    AppState getState();

    void setState(AppState state);
}
