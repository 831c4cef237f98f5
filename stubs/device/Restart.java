/*
 * Stand-in for the system's part when the app ends its own process (System.exit), as its restart
 * does after setting an alarm: the exit is stopped where the app calls it (a security manager
 * refuses exits from the app's own classes), then played here: the process goes with all it
 * registered, and an alarm it left fires when due, its pending intent starting the app afresh.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

class Restart {
    static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    /** Lets every exit through but the app's. */
    static class Guard extends SecurityManager {
        @Override
        public void checkPermission(Permission p) {
        }

        @Override
        public void checkPermission(Permission p, Object context) {
        }

        @Override
        public void checkExit(int status) {
            if (StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getClassName().startsWith("com.av3715.player."))))
                throw new Exit(status);
        }
    }

    static void install() {
        // one guard per class loader, so that its Exit is the one exited() looks for
        if (!(System.getSecurityManager() instanceof Guard)) System.setSecurityManager(new Guard());
    }

    /** If the app exited, ends its process and lets its alarm bring it back; false for other faults. */
    @SuppressWarnings("unchecked")
    static boolean exited(Device d, Throwable fault) {
        Throwable t = fault;
        while (t != null && !(t instanceof Exit)) t = t.getCause();
        if (t == null) return false;
        d.say("app: exit " + ((Exit) t).status);
        shadowOf(d.app).clearRegisteredReceivers();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(d.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        if (alarm == null || alarm.operation == null) {
            d.ended = true;
            return true;
        }
        long due = alarm.triggerAtTime - System.currentTimeMillis();
        try {
            if (due > 0) Thread.sleep(due);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Intent start = shadowOf(alarm.operation).getSavedIntent();
        Device.freshProcess();
        d.stack.clear();
        d.requestCodes.clear();
        d.menu = null;
        // The saved intent is always started as an activity, whatever kind of pending intent the
        // alarm holds. On a device, a broadcast or service pending intent would be delivered as a
        // broadcast or a service start.
        ActivityController<? extends Activity> app = Robolectric.buildActivity(
                (Class<? extends Activity>) ReflectionHelpers.loadClass(Restart.class.getClassLoader(), start.getComponent().getClassName()), start);
        d.stack.add(app);
        d.requestCodes.add(-1);
        app.setup();
        d.settle();
        return true;
    }
}
