/*
 * Accessibility delegate for the main view. While the player screen is current, it maps the next
 * and previous movement-granularity actions to switching to the next or previous file, and every
 * other case gets the default handling.
 */
package com.av3715.player;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import com.av3715.player.bookplayer.Logger;

class MainActivityAccessibilityDelegate extends android.view.View.AccessibilityDelegate {

    final MainActivity mainActivity;

    MainActivityAccessibilityDelegate(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        Logger.d("accessibility", "onInitializeAccessibilityNodeInfo");
        super.onInitializeAccessibilityNodeInfo(host, info);
        // Clears the movement granularities the default handling put on the node.
        info.setMovementGranularities(0);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {
        Logger.d("accessibility", "performAccessibilityAction (" + action + ", " + args + ")");
        if (mainActivity.currentInterface != mainActivity.playController) {
            return super.performAccessibilityAction(host, action, args);
        } else {
            switch (action)
            {
                // Returns true so the action is consumed rather than also passed to the default
                // handler.
                case AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                    mainActivity.playController.nextFile();
                    return true;
                case AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                    mainActivity.playController.previosFile();
                    return true;
            }
            return super.performAccessibilityAction(host, action, args);
        }
    }
}
