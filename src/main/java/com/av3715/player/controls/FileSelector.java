/*
 * Changes what accessibility services see for this text view. It drops step-by-step text
 * navigation, offers scroll actions, and reports fixed range, description and event item values
 * instead of anything taken from its text. Scroll requests the view itself receives are accepted
 * and logged but change nothing. Every hook also logs what it builds or receives.
 */
package com.av3715.player.controls;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

public class FileSelector extends TextView {
    public FileSelector(Context context) {
        super(context);
    }

    public FileSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FileSelector(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        Log.d("FileSelector", "onInitializeAccessibilityNodeInfo("+info+")");
        // Both the action-object form and the older int-constant form are removed, covering both
        // ways a node can list these actions.
        info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
        info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY);
        info.removeAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
        info.removeAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY);
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
        // Reports the node as not taking typed input.
        info.setInputType(InputType.TYPE_NULL);
        info.setMovementGranularities(AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER);
        info.setEnabled(true);
        info.setFocusable(true);
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        // Integer range from 1 to 73 with current value 23, which matches the fixed content
        // description set below.
        info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_INT,1,73,23));
        info.setClassName(FileSelector.class.getName());
        info.setContentDescription("23 из 73");
        Log.d("FileSelector", "onInitializeAccessibilityNodeInfo1\n"+info);
    }

    public boolean performAccessibilityAction(int action, Bundle arguments) {
        Log.d("FileSelector", "performAccessibilityAction "+action);

        // The parent gets the first chance at every action. Only actions it turns down reach the
        // switch.
        if (super.performAccessibilityAction(action, arguments)) {
            Log.d("FileSelector", "performAccessibilityAction processed in parent");
            return true;
        }

        switch (action) {
            // Scroll actions are reported as handled after logging, which tells the service the
            // request succeeded.
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:{
                Log.d("FileSelector", "performAccessibilityAction ACTION_SCROLL_BACKWARD");
                return true;
            }
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:{
                Log.d("FileSelector", "performAccessibilityAction ACTION_SCROLL_FORWARD");
                return true;
            }
        }
        // Any other action the parent rejected is reported as not handled.
        return false;
    }

    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        boolean handled;
        Log.d("FileSelector", "dispatchPopulateAccessibilityEvent("+event+")");
        handled=super.dispatchPopulateAccessibilityEvent(event);
        Log.d("FileSelector", "dispatchPopulateAccessibilityEvent super return "+handled);
        return handled;
    }

    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        Log.d("FileSelector", "onInitializeAccessibilityEvent\n"+event);
        // These fixed item count and index values are separate from the 1–73 range given in the
        // node info.
        event.setItemCount(10);
        event.setCurrentItemIndex(3);
    }
}
