// Stand-in for the ad library's class of the same name: no ad is shown.
package com.dallavan.core;

/**
 * Called when the user confirms leaving the app in {@link ExitDialog}.
 */
public interface ExitListener {

    void onExit();
}
