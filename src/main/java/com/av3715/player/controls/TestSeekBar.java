/*
 * Seek bar whose accessibility callbacks log what they build or receive. The node info is filled
 * only with fixed bounds, package, class name and view id, while actions and events go through the
 * normal seek bar handling.
 */
package com.av3715.player.controls;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

public class TestSeekBar extends SeekBar {
    public TestSeekBar(Context context) {
        super(context);
    }

    public TestSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TestSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public String getAccessibilityClassName() {
        return TestSeekBar.class.getName();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        // Without a call to `super`, the node carries only the values set below and none of the
        // seek bar's own progress range or actions.
        Log.d("TestSeekBar", "onInitializeAccessibilityNodeInfo");
        // Fixed rectangles rather than measured layout: both are 147 by 112, with the screen one
        // placed 511 pixels down.
        info.setBoundsInParent(new Rect(0,0,147,112));
        info.setBoundsInScreen(new Rect(0,511,147,623));
        info.setPackageName("com.av3715.player");
        // Uses the overridden class name, so the node reports this subclass.
        info.setClassName(getAccessibilityClassName());
        info.setViewIdResourceName("com.av3715.player:id/seekbar");
        info.setFocusable(true);
        info.setEnabled(true);
        info.setVisibleToUser(true);
        Log.d("TestSeekBar", info.toString());
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Logs each action id together with whether the seek bar handled it.
        boolean handled=super.performAccessibilityAction(action,arguments);
        Log.d("TestSeekBar", "performAccessibilityAction "+action+" -> "+handled);
        return handled;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Logging happens after `super`, so the logged event already holds the populated text.
        boolean handled=super.dispatchPopulateAccessibilityEvent(event);
        Log.d("TestSeekBar", "dispatchPopulateAccessibilityEvent\n"+event);
        return handled;
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        Log.d("TestSeekBar", "onInitializeAccessibilityEvent\n"+event);
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        Log.d("TestSeekBar", "onPopulateAccessibilityEvent\n"+event);
    }
}
