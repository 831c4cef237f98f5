/*
 * Stand-in for the Android device that runs the app: Robolectric hosts the real MainActivity and this
 * class plays the device's part around it and no more (the user's touches and keys, the system's
 * activity stack, a TTS engine, media info for MediaPlayer, the screen a user reads). Commands are the
 * ones README lists; each returns what the app said (speech, toasts, alerts) while it ran.
 * It must run on Robolectric's main thread (see Console).
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.view.ContextMenu;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.av3715.player.MainActivity;
import com.av3715.player.bookplayer.Logger;
import com.av3715.player.libraryClass;
import com.av3715.player.storage.BookDownloader;
import com.av3715.player.storage.DownloadState;
import com.av3715.player.storage.Downloader;
import com.av3715.player.storage.HTTPExceptionLogger;
import com.av3715.player.settingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

public class Device {
    static final long STEP_MS = 20;

    public final Application app;
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final List<Integer> requestCodes = new ArrayList<>();
    final StringBuilder out = new StringBuilder();
    final IdentityHashMap<TextToSpeech, Integer> voices = new IdentityHashMap<>();
    int toastsSeen = 0;
    final List<Dialog> dialogsSeen = new ArrayList<>();
    Menu menu = null;            // an options or context menu the user has open
    boolean contextMenu = false;
    long lastOutput = 0;

    Device() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Starts the app from the launcher, with the given settings already stored. */
    public static Device start(Map<String, ?> prefs) {
        freshProcess();
        Device d = new Device();
        SdCard.freshInstall(d.app);
        d.setPrefs(prefs);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> d.say("crash in " + t.getName() + ": " + e));
        d.battery(80, false);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru"));
        Media.install(d.app);
        Audio.install(d.app);
        Phone.install(d);
        Recognizer.install(d);
        Microphone.install(d);
        Restart.install();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        d.stack.add(c);
        d.requestCodes.add(-1);
        c.setup();
        d.settle();
        return d;
    }

    /** The app starts in a new process: its statics hold nothing from an earlier start, its old threads end. */
    static void freshProcess() {
        // the old process's threads die with it, quietly: those running the app's code, not the host's
        Thread.setDefaultUncaughtExceptionHandler(null);
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            boolean app = false, host = false;
            for (StackTraceElement f : t.getValue()) {
                app |= f.getClassName().startsWith("com.av3715.player.");
                host |= f.getClassName().startsWith("device.") || f.getClassName().startsWith("server.");
            }
            if (app && !host && t.getKey() != Thread.currentThread()) stop(t.getKey());
        }
        Downloader old = ReflectionHelpers.getStaticField(Downloader.class, "instance");
        if (old != null) old.isWorking(true);
        ReflectionHelpers.setStaticField(Downloader.class, "instance", null);
        ReflectionHelpers.setStaticField(Downloader.class, "current_downloaded_book", null);
        ReflectionHelpers.setStaticField(libraryClass.class, "mInstance", null);
        ReflectionHelpers.setStaticField(com.av3715.player.storage.DownloadManager.class, "instance", null);
        MainActivity.mThis = null;
        MainActivity.mBatInfoReceiver = null;
        Logger.loggerTable = null;
        Logger.logStarted = false;
        HTTPExceptionLogger.exceptionTable = null;
        BookDownloader.FileDownloadState = ReflectionHelpers.callConstructor(DownloadState.class,
                ReflectionHelpers.ClassParameter.from(DownloadState.State.class, DownloadState.State.QUEUE),
                ReflectionHelpers.ClassParameter.from(int.class, 0));
        BookDownloader.PROGRESS = 0;
        BookDownloader.total_size = 0;
        BookDownloader.downloaded = 0;
        BookDownloader.no_free_space = false;
        ReflectionHelpers.setStaticField(BookDownloader.class, "downloads_dir_cache", null);
        ReflectionHelpers.setStaticField(BookDownloader.class, "downloads_dir_cache_tm", 0L);
        Audio.playedMs = 0;
        Voice.speakingUntil = 0;
    }

    /** The battery's state, as the system broadcasts it (sticky). */
    void battery(int percent, boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, plugged ? android.os.BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, plugged ? android.os.BatteryManager.BATTERY_STATUS_CHARGING
                        : android.os.BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    @SuppressWarnings({"deprecation", "removal"})
    static void stop(Thread t) {
        t.stop();
    }

    public MainActivity main() {
        return (MainActivity) stack.get(0).get();
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    void setPrefs(Map<String, ?> prefs) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (Map.Entry<String, ?> p : prefs.entrySet()) {
            Object v = p.getValue();
            if (v instanceof Boolean) e.putBoolean(p.getKey(), (Boolean) v);
            else if (v instanceof Integer) e.putInt(p.getKey(), (Integer) v);
            else e.putString(p.getKey(), String.valueOf(v));
        }
        e.commit();
    }

    // ---------------------------------------------------------------- time and the system's part

    /** Lets real and looper time pass together, doing the system's part between steps. */
    public void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            system();
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(STEP_MS));
            collect();
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        system();
        ShadowLooper.shadowMainLooper().idle();
        collect();
    }

    /** Runs until the app has been quiet for a while: no new output, no network task running. */
    public void settle() {
        long start = System.currentTimeMillis();
        lastOutput = start;
        pump(300);
        while (System.currentTimeMillis() - start < 60000
                && (System.currentTimeMillis() - lastOutput < 700 || busy())) {
            pump(100);
        }
    }

    static boolean busy() {
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 || Voice.speaking();
    }

    /** What the system does between the app's steps. */
    void system() {
        Recognizer.system(this);
        // a TTS engine that initialises
        TextToSpeech last = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only the newest TextToSpeech is seen on each step, and it gets onInit(SUCCESS) at once,
        // so an instance made earlier in the same step is never initialised; on Android the engine
        // binds asynchronously and may report ERROR.
        if (last != null && !voices.containsKey(last)) {
            voices.put(last, 0);
            TextToSpeech.OnInitListener l = shadowOf(last).getOnInitListener();
            if (l != null) l.onInit(TextToSpeech.SUCCESS);
        }
        // activities the app starts
        Activity top = top();
        ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
        Intent started = forResult != null ? forResult.intent : shadowOf(top).getNextStartedActivity();
        if (forResult != null) shadowOf(top).getNextStartedActivity();
        // Only settingsActivity is really started here: any other intent is only reported as a
        // "system:" line, and one for MainActivity is dropped silently, where Android would
        // resolve each intent and start the activity it names.
        if (started != null) launch(started, forResult != null ? forResult.requestCode : -1);
        // activities that finished
        while (stack.size() > 1 && top().isFinishing()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            ShadowActivity s = shadowOf(c.get());
            // The finished activity is stopped and destroyed before the one below restarts;
            // Android instead pauses it, resumes the one below, and only then stops and destroys
            // it.
            c.pause().stop().destroy();
            if (requestCode >= 0)
                shadowOf(top()).receiveResult(c.getIntent(), s.getResultCode(), s.getResultIntent());
            stack.get(stack.size() - 1).restart().start().resume();
            say("screen: " + title(top()));
        }
        if (stack.size() == 1 && main().isFinishing() && !ended) {
            ended = true;
            stack.get(0).pause().stop().destroy();
            say("app: finished");
        }
    }

    boolean ended = false;

    void launch(Intent intent, int requestCode) {
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        if (cls.equals(settingsActivity.class.getName())) {
            // The current activity is stopped before the settings screen is created; on Android it
            // is paused first and stopped only after the new one has resumed.
            stack.get(stack.size() - 1).pause().stop();
            ActivityController<settingsActivity> c = Robolectric.buildActivity(settingsActivity.class, intent);
            stack.add(c);
            requestCodes.add(requestCode);
            c.setup();
            say("screen: " + title(c.get()));
        } else if (!cls.equals(MainActivity.class.getName())) {
            say("system: " + (intent.getAction() != null ? intent.getAction() : cls)
                    + (intent.getData() != null ? " " + intent.getData() : ""));
        }
    }

    // ---------------------------------------------------------------- what the app says

    void say(String line) {
        out.append(line).append('\n');
        lastOutput = System.currentTimeMillis();
    }

    void collect() {
        for (Map.Entry<TextToSpeech, Integer> v : voices.entrySet()) {
            List<String> spoken = shadowOf(v.getKey()).getSpokenTextList();
            for (int i = v.getValue(); i < spoken.size(); i++) say("say: " + spoken.get(i));
            v.setValue(spoken.size());
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++)
            say("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(i)), "text"));
        toastsSeen = toasts.size();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!dialogsSeen.contains(d) && d.isShowing() && onTop(d)) {
                dialogsSeen.add(d);
                say("dialog: " + describe(d).replace("\n", "\n  "));
            }
        }
    }

    public String flush() {
        String s = out.toString();
        out.setLength(0);
        return s;
    }

    // ---------------------------------------------------------------- the screen

    Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && onTop(shown.get(i))) return shown.get(i);
        return null;
    }

    /** A dialog shows over its own activity's window only. */
    boolean onTop(Dialog d) {
        android.content.Context c = d.getContext();
        while (c instanceof android.content.ContextWrapper && !(c instanceof Activity))
            c = ((android.content.ContextWrapper) c).getBaseContext();
        return !(c instanceof Activity) || c == top();
    }

    static String title(Activity a) {
        String t = a.getTitle() == null ? "" : a.getTitle().toString();
        if (a.getActionBar() != null && a.getActionBar().getSubtitle() != null)
            t += " / " + a.getActionBar().getSubtitle();
        return t;
    }

    public String screen() {
        StringBuilder s = new StringBuilder();
        Activity top = top();
        s.append("title: ").append(title(top)).append('\n');
        if (top instanceof PreferenceActivity) {
            List<Preference> prefs = preferences((PreferenceActivity) top);
            for (int i = 0; i < prefs.size(); i++)
                s.append(i + 1).append(". ").append(describe(prefs.get(i))).append('\n');
        } else {
            MainActivity m = main();
            if (m.tv != null && m.tv.getVisibility() == View.VISIBLE)
                s.append("text: ").append(m.tv.getText()).append('\n');
            if (m.lv != null && m.lv.getVisibility() == View.VISIBLE && m.lv.getAdapter() != null) {
                ListAdapter a = m.lv.getAdapter();
                for (int i = 0; i < a.getCount(); i++)
                    s.append(i + 1).append(". ").append(text(row(i))).append('\n');
            }
            if (m.pv != null && m.pv.getVisibility() == View.VISIBLE) visible(m.pv, s);
        }
        Dialog d = openDialog();
        if (d != null) s.append("dialog: ").append(describe(d).replace("\n", "\n  ")).append('\n');
        if (menu != null) s.append(describeMenu());
        return s.toString();
    }

    /** Each visible view with text inside the player, by id name. */
    void visible(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visible(((ViewGroup) v).getChildAt(i), s);
        } else if (v instanceof TextView && v.getId() != View.NO_ID) {
            s.append(app.getResources().getResourceEntryName(v.getId())).append(": ")
                    .append(((TextView) v).getText()).append('\n');
        }
    }

    View row(int i) {
        ListView lv = main().lv;
        return lv.getAdapter().getView(i, null, lv);
    }

    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                if (t.length() > 0) s.append(s.length() > 0 ? " | " : "").append(t);
            }
            return s.toString();
        }
        return "";
    }

    String describe(Dialog d) {
        StringBuilder s = new StringBuilder();
        CharSequence title = ReflectionHelpers.callInstanceMethod(Shadow.extract(d), "getTitle");
        if (title != null && title.length() > 0) s.append(title).append('\n');
        if (d instanceof AlertDialog) {
            AlertDialog a = (AlertDialog) d;
            CharSequence message = shadowOf(a).getMessage();
            if (message != null) s.append(message).append('\n');
            ListView items = a.getListView();
            if (items != null && items.getAdapter() != null)
                for (int i = 0; i < items.getAdapter().getCount(); i++)
                    s.append("item: ").append(items.getAdapter().getItem(i)).append('\n');
        }
        fields(d.getWindow().getDecorView(), s);
        return s.toString().trim();
    }

    /** The fields and buttons a user sees in a dialog's views. */
    void fields(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) s.append("field: ").append(((EditText) v).getText()).append('\n');
        else if (v instanceof Button) s.append("button: ").append(((Button) v).getText()).append('\n');
        else if (v instanceof Spinner) s.append("choice: ").append(((Spinner) v).getSelectedItem()).append('\n');
        else if (v instanceof ViewGroup && !(v instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) fields(((ViewGroup) v).getChildAt(i), s);
    }

    static List<Preference> preferences(PreferenceActivity a) {
        List<Preference> all = new ArrayList<>();
        flatten(a.getPreferenceScreen(), all);
        return all;
    }

    static void flatten(PreferenceGroup g, List<Preference> all) {
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            if (p instanceof PreferenceGroup && !(p instanceof PreferenceScreen)) flatten((PreferenceGroup) p, all);
            else all.add(p);
        }
    }

    static String describe(Preference p) {
        String value = "";
        if (p instanceof CheckBoxPreference) value = ((CheckBoxPreference) p).isChecked() ? "on" : "off";
        else if (p instanceof ListPreference) value = String.valueOf(((ListPreference) p).getEntry());
        else if (p instanceof EditTextPreference && ((EditTextPreference) p).getText() != null)
            value = ((EditTextPreference) p).getText();
        return p.getTitle() + ": " + value;
    }

    String describeMenu() {
        StringBuilder s = new StringBuilder(contextMenu ? "context menu:\n" : "menu:\n");
        for (int i = 0; i < menu.size(); i++) s.append("  ").append(menu.getItem(i).getTitle()).append('\n');
        return s.toString();
    }

    // ---------------------------------------------------------------- the user's commands

    /** Runs one command line and returns what the app said (and, for screen, what it shows). */
    public String run(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String cmd = w[0];
        String arg = w.length > 1 ? w[1] : "";
        String shown = "";
        try {
            switch (cmd) {
                case "": break;
                case "screen": shown = screen(); break;
                case "tap": tap(arg); break;
                case "hold": hold(arg); break;
                case "menu": menu(arg); break;
                case "type": type(arg); break;
                case "key": key(arg); break;
                case "swipe": swipe(arg); break;
                case "back": back(); break;
                case "pref": pref(arg); break;
                case "session": Session.command(this, arg); break;
                case "wait": pump((long) (Double.parseDouble(arg) * 1000)); break;
                case "hear": Recognizer.hear(this, arg); break;
                case "mic": Microphone.speak(this, arg); break;
                case "battery": Phone.battery(this, arg); break;
                case "power": Phone.power(this, arg); break;
                case "wifi": Phone.wifi(this, arg); break;
                default: return "unknown command: " + cmd + "\n";
            }
            if (!cmd.equals("wait")) settle();
        } catch (IllegalArgumentException e) {
            say("error: " + e.getMessage());
        } catch (RuntimeException | LinkageError e) {
            if (Restart.exited(this, e)) return shown + flush();
            // the app threw on its main thread: on a device it would stop
            say("crash: " + e);
            e.printStackTrace();
        }
        return shown + flush();
    }

    /** The back key goes to what has focus: an open menu or dialog, else the activity. */
    void back() {
        Dialog d = openDialog();
        if (menu != null) menu = null;
        else if (d != null) d.onBackPressed();
        else key("KEYCODE_BACK");
    }

    void tap(String what) {
        Dialog d = openDialog();
        if (menu != null && chooseMenu(what)) return;
        if (d != null) {
            tapInDialog(d, what);
            return;
        }
        Activity top = top();
        if (top instanceof PreferenceActivity) {
            List<Preference> prefs = preferences((PreferenceActivity) top);
            int i = indexOf(what, prefs.size());
            if (i < 0) for (int j = 0; j < prefs.size(); j++)
                if (String.valueOf(prefs.get(j).getTitle()).equalsIgnoreCase(what)) i = j;
            if (i < 0) throw new IllegalArgumentException("no such entry: " + what);
            PreferenceScreen screen = ((PreferenceActivity) top).getPreferenceScreen();
            Preference p = prefs.get(i);
            ReflectionHelpers.callInstanceMethod(Preference.class, p, "performClick",
                    ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, screen));
            return;
        }
        int row = rowOf(what);
        if (row >= 0 && main().lv.getVisibility() == View.VISIBLE) {
            View v = row(row);
            if (v.hasOnClickListeners()) v.performClick();
            else main().lv.performItemClick(v, row, main().lv.getAdapter().getItemId(row));
            return;
        }
        view(what).performClick();
    }

    /** A list row by its number or its text. */
    int rowOf(String what) {
        ListAdapter a = main().lv.getAdapter();
        int count = a == null ? 0 : a.getCount();
        int i = indexOf(what, count);
        for (int j = 0; i < 0 && j < count; j++) if (text(row(j)).equalsIgnoreCase(what)) i = j;
        return i;
    }

    static int indexOf(String what, int count) {
        try {
            int i = Integer.parseInt(what.replace("row", "").trim()) - 1;
            return i >= 0 && i < count ? i : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View v = id == 0 ? null : top().findViewById(id);
        if (v == null || !v.isShown()) throw new IllegalArgumentException("no such view on screen: " + idName);
        return v;
    }

    void tapInDialog(Dialog d, String what) {
        if (d instanceof AlertDialog) {
            ListView items = ((AlertDialog) d).getListView();
            if (items != null && items.getAdapter() != null) {
                Adapter a = items.getAdapter();
                for (int i = 0; i < a.getCount(); i++) {
                    if (String.valueOf(a.getItem(i)).equalsIgnoreCase(what) || indexOf(what, a.getCount()) == i) {
                        shadowOf((AlertDialog) d).clickOnItem(i);
                        return;
                    }
                }
            }
        }
        View v = find(d.getWindow().getDecorView(), what);
        if (v == null) throw new IllegalArgumentException("no such item or button: " + what);
        if (v instanceof Spinner) {
            Spinner sp = (Spinner) v;
            for (int i = 0; i < sp.getAdapter().getCount(); i++)
                if (String.valueOf(sp.getAdapter().getItem(i)).equalsIgnoreCase(what)) sp.setSelection(i);
        } else {
            v.performClick();
        }
    }

    /** A button with that text, or a spinner offering it, in the dialog's views. */
    static View find(View v, String what) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(what)) return v;
        if (v instanceof Spinner) {
            Adapter a = ((Spinner) v).getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++)
                if (String.valueOf(a.getItem(i)).equalsIgnoreCase(what)) return v;
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), what);
                if (f != null) return f;
            }
        return null;
    }

    /** A long press; on a view it lasts the seconds given after it (1 if none). */
    void hold(String what) {
        String[] w = what.matches("[a-z]+_[a-z_]+\\s+[0-9.]+") ? what.split("\\s+") : new String[] {what};
        what = w[0];
        MainActivity m = main();
        int row = rowOf(what);
        if (row >= 0 && m.lv.getVisibility() == View.VISIBLE && top() == m) {
            View v = row(row);
            AdapterView.OnItemLongClickListener l = m.lv.getOnItemLongClickListener();
            if (l != null) {
                // The long-click listener gets id 0 here, where Android's ListView passes the
                // adapter's item id for that row.
                l.onItemLongClick(m.lv, v, row, 0);
            } else {
                // a book row: the system builds its context menu
                Class<?> builder = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                        "com.android.internal.view.menu.ContextMenuBuilder");
                ContextMenu cm = (ContextMenu) ReflectionHelpers.callConstructor(builder,
                        ReflectionHelpers.ClassParameter.from(android.content.Context.class, m));
                // onCreateContextMenu gets null as menuInfo, and nothing checks that the list was
                // registered for a context menu; Android's ListView passes an
                // AdapterContextMenuInfo holding the row's position and id.
                m.onCreateContextMenu(cm, v, null);
                menu = cm;
                contextMenu = true;
                say(describeMenu().trim());
            }
            return;
        }
        View v = view(what);
        long t = android.os.SystemClock.uptimeMillis();
        // the view's own long-press check fires while the finger stays down, as on a device
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pump(w.length > 1 ? (long) (Double.parseDouble(w[1]) * 1000) : 1000);
        v.dispatchTouchEvent(MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    void menu(String what) {
        if (what.isEmpty()) {
            RoboMenu m = new RoboMenu(top());
            top().onCreateOptionsMenu(m);
            top().onPrepareOptionsMenu(m);
            menu = m;
            contextMenu = false;
            say(describeMenu().trim());
            return;
        }
        if (menu == null) menu("");
        flush();
        if (!chooseMenu(what)) throw new IllegalArgumentException("no such menu item: " + what);
    }

    boolean chooseMenu(String what) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equalsIgnoreCase(what) || indexOf(what, menu.size()) == i) {
                boolean context = contextMenu;
                menu = null;
                // The activity's handler is called directly, so the item's own
                // OnMenuItemClickListener and intent are skipped; Android's menu tries the item's
                // click listener first and calls the activity only if that does not handle it.
                if (context) main().onContextItemSelected(item);
                else top().onOptionsItemSelected(item);
                return true;
            }
        }
        return false;
    }

    void type(String text) {
        Dialog d = openDialog();
        EditText e = d == null ? null : field(d.getWindow().getDecorView());
        if (e == null) throw new IllegalArgumentException("no field to type into");
        // The field's whole text is replaced in one call; on Android typed text arrives through
        // the input method, edit by edit at the cursor.
        e.setText(text);
    }

    static EditText field(View v) {
        if (v instanceof EditText && v.isShown()) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    void key(String arg) {
        String[] w = arg.split("\\s+");
        int code = KeyEvent.keyCodeFromString(w[0].startsWith("KEYCODE_") ? w[0] : "KEYCODE_" + w[0]);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no such key: " + w[0]);
        boolean hold = w.length > 1 && w[1].equals("long");
        long down = android.os.SystemClock.uptimeMillis();
        Activity a = top();
        // Key events always go to the top activity's dispatchKeyEvent, even while a dialog is
        // open, where Android delivers them to the focused window, the dialog.
        a.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        if (hold) {
            // a held key repeats after half a second, then every 50 ms, until it is let go
            long until = System.currentTimeMillis() + (long) (1000 * (w.length > 2 ? Double.parseDouble(w[2]) : 1.5));
            pump(500);
            for (int repeat = 1; System.currentTimeMillis() < until; repeat++) {
                a.dispatchKeyEvent(new KeyEvent(down, android.os.SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat,
                        0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, repeat == 1 ? KeyEvent.FLAG_LONG_PRESS : 0));
                pump(50);
            }
        }
        a.dispatchKeyEvent(new KeyEvent(down, android.os.SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    void swipe(String arg) {
        String[] w = arg.split("\\s+");
        MainActivity m = main();
        View root = m.findViewById(com.av3715.player.R.id.root_layout);
        int side = Math.min(root.getWidth() > 0 ? root.getWidth() : 320, root.getHeight() > 0 ? root.getHeight() : 480);
        float cx = side / 2f, cy = side / 2f, d = side * 0.4f;
        if (w[0].equals("triple")) {
            for (int i = 0; i < 3; i++) {
                touch(m, root, MotionEvent.ACTION_DOWN, cx, cy);
                touch(m, root, MotionEvent.ACTION_UP, cx, cy);
            }
            return;
        }
        float dx = w[0].equals("right") ? d : w[0].equals("left") ? -d : 0;
        float dy = w[0].equals("down") ? d : w[0].equals("up") ? -d : 0;
        if (dx == 0 && dy == 0) throw new IllegalArgumentException("swipe left|right|up|down [long] | triple");
        touch(m, root, MotionEvent.ACTION_DOWN, cx, cy);
        touch(m, root, MotionEvent.ACTION_MOVE, cx + dx / 2, cy + dy / 2);
        if (w.length > 1 && w[1].equals("long")) {
            // held past a second: the long swipe acts, and goes on while the finger stays
            touch(m, root, MotionEvent.ACTION_MOVE, cx + dx, cy + dy);
            pump(1100);
            touch(m, root, MotionEvent.ACTION_MOVE, cx + dx, cy + dy);
            pump((long) (1000 * (w.length > 2 ? Double.parseDouble(w[2]) : 1)));
        }
        touch(m, root, MotionEvent.ACTION_MOVE, cx + dx, cy + dy);
        touch(m, root, MotionEvent.ACTION_UP, cx + dx, cy + dy);
    }

    static void touch(MainActivity m, View root, int action, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        // Each event uses its own time as both down time and event time, and it goes straight to
        // the swipe detector's onTouch without passing through the view; on Android every event of
        // a gesture carries the down time of its ACTION_DOWN and is dispatched through the view
        // hierarchy.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        m.activitySwipeDetector.onTouch(root, e);
        e.recycle();
    }

    /** Changes a setting as the settings screen does: by the type its entry stores. */
    void pref(String arg) {
        String[] w = arg.split("\\s+", 2);
        String value = w.length > 1 ? w[1] : "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        Object old = sp.getAll().get(w[0]);
        // The value is written straight to SharedPreferences, so no OnPreferenceChangeListener is
        // asked first, as it is when the user changes an entry on the settings screen.
        SharedPreferences.Editor e = sp.edit();
        if (old instanceof Boolean || value.equals("true") || value.equals("false"))
            e.putBoolean(w[0], Boolean.parseBoolean(value));
        else if (old instanceof Integer) e.putInt(w[0], Integer.parseInt(value));
        else e.putString(w[0], value);
        e.commit();
        if (top() instanceof PreferenceActivity) {
            // an open settings screen shows the new value, as it would after the user's change
            Preference p = ((PreferenceActivity) top()).findPreference(w[0]);
            if (p instanceof CheckBoxPreference) ((CheckBoxPreference) p).setChecked(Boolean.parseBoolean(value));
            else if (p instanceof ListPreference) ((ListPreference) p).setValue(value);
            else if (p instanceof EditTextPreference) ((EditTextPreference) p).setText(value);
        }
    }
}
