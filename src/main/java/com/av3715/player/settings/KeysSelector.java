/*
 * Lets the user assign hardware keys to actions, group by group, and stores the key codes in
 * preferences. get reads a request such as ">keys.<group>/<action>" into the group and action
 * fields. With no group it lists the groups with their status. With a group and no action it
 * offers select or reset. Select registers this object as the keyboard listener and asks for the
 * key at current_key. onKeyUp fills newKeys one release at a time and rejects repeats within the
 * group. Once every key of the group is captured, it writes them all to preferences and stops
 * listening.
 */
package com.av3715.player.settings;

import android.util.Pair;
import android.view.KeyEvent;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.keyboardListenerInterface;
import com.av3715.player.interfaces.menuProvider;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doResponse;

import java.util.HashMap;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class KeysSelector extends menuProvider implements keyboardListenerInterface {

    /**
     * Maps each group name, which is also the path segment after "keys.", to its ordered pairs of
     * preference name and spoken key name. The pair order fixes which captured key goes to which
     * preference. The map is static, so all instances share it, and each constructor replaces
     * every entry with a fresh vector rather than appending to it.
     */
    private static HashMap<String, Vector<Pair<String, String>>> settings = new HashMap<>();
    /**
     * Index of the next key to capture in the current group. It counts up from 0 to the group size
     * during capture and is reset to 0 only when the group menu is shown.
     */
    private int current_key = 0;
    private final String[] keys = {"ВВЕРХ", "ВНИЗ", "ВЛЕВО", "ВПРАВО"};
    /**
     * Keys captured so far, in pair order; the four slots cover navigation, the largest group.
     */
    private int[] newKeys = {0, 0, 0, 0};
    /**
     * Both group and action are set by parseRequest on every get and are later read by back and
     * onKeyUp, so they describe the last request that get served.
     */
    private String group = "";
    private String action = "";

    public KeysSelector(platformInterface platform) {
        super(platform);
        settings.put("навигации", new Vector<Pair<String, String>>());
        settings.get("навигации").add(new Pair<>("prefUpKey", "ВВЕРХ"));
        settings.get("навигации").add(new Pair<>("prefDownKey", "ВНИЗ"));
        settings.get("навигации").add(new Pair<>("prefLeftKey", "ВЛЕВО"));
        settings.get("навигации").add(new Pair<>("prefRightKey", "ВПРАВО"));

        settings.put("изменения громкости", new Vector<Pair<String, String>>());
        settings.get("изменения громкости").add(new Pair<>("prefVolumeUpKey", "ПОВЫШЕНИЯ ГРОМКОСТИ"));
        settings.get("изменения громкости").add(new Pair<>("prefVolumeDownKey", "УМЕНЬШЕНИЯ ГРОМКОСТИ"));

        settings.put("изменения скорости воспроизведения", new Vector<Pair<String, String>>());
        settings.get("изменения скорости воспроизведения").add(new Pair<>("prefTempoIncKey", "ПОВЫШЕНИЯ СКОРОСТИ"));
        settings.get("изменения скорости воспроизведения").add(new Pair<>("prefTempoDecKey", "УМЕНЬШЕНИЯ СКОРОСТИ"));

        settings.put("открытия поиска", new Vector<Pair<String, String>>());
        settings.get("открытия поиска").add(new Pair<>("prefSearchKey", "ПОИСКА"));

        settings.put("перехода в книжную полку", new Vector<Pair<String, String>>());
        settings.get("перехода в книжную полку").add(new Pair<>("prefBookshelfKey", "ПЕРЕХОДА НА КНИЖНУЮ ПОЛКУ"));

        settings.put("перехода в приёмную", new Vector<Pair<String, String>>());
        settings.get("перехода в приёмную").add(new Pair<>("prefRootKey", "ПЕРЕХОДА В ПРИЁМНУЮ"));
    }

    // Request form: ">keys.<group>/<action>"
    private void parseRequest(String request) {
        // Example: ">keys.навигации/select" gives group "навигации" and action "select";
        // ">keys.навигации" gives that group with an empty action; "keys" has no dot, so both stay
        // empty.
        group = "";
        if (request.indexOf(".") > 0) {
            group = request.substring(request.indexOf(".") + 1);
        }
        Logger.d("KeysSelector", "group = (before action) " + group + ")");
        action = "";
        // The slash must follow at least one character; a leading slash leaves the whole remainder
        // as the group.
        if (group.indexOf("/") > 0) {
            action = group.substring(group.indexOf("/") + 1);
            group = group.substring(0, group.indexOf("/"));
        }
        Logger.d("KeysSelector", "group (after action) = " + group + ")");
        Logger.d("KeysSelector", "action = " + action + ")");
    }

    @Override
    public doResponse get(String request) {
        Logger.d("KeysSelector", "get(" + request + ")");
        parseRequest(request);
        // An empty group with an empty action shows the group list, and a group without an action
        // shows its select/reset menu. An action selects select or reset, and any other action
        // falls through to the group list.
        if (group.length() == 0 || action.length() != 0) {
            if (action.equals("select")) {
                // Registers only at the start of a capture, so serving the prompt again between
                // keys does not register twice. The prompt names the pair at current_key.
                if (current_key == 0) {
                    platform.registerKeyboardListener(this);
                }
                Vector<QUESTION> ret = new Vector<>();
                ret.add(new QUESTION(">keys." + group + "/select", "Нажмите кнопку " + settings.get(group).get(current_key).second));
                // The title ending switches between the singular and plural form depending on
                // whether the group has exactly one key.
                return new doResponse(">keys." + group, "Настройка кноп" + (settings.get(group).size() == 1 ? "ки" : "ок") + " " + group, ret, false, false);
            } else {
                if (action.equals("reset")) {
                    // Storing 0 for every key of the group makes the group list, which checks one
                    // key per group, report it as disabled.
                    for (Pair<String, String> pair : settings.get(group)) {
                        platform.preferences().putInt(pair.first, 0);
                    }
                    // Passing "keys" re-parses the state to an empty group, so a later back
                    // returns null.
                    return get("keys");
                } else {
                    Vector<QUESTION> ret = new Vector<>();
                    // Up and volume-up default to Android's D-pad-up and volume-up key codes, so
                    // these groups read as configured until reset. The other groups default to 0.
                    ret.add(new QUESTION(">" + request + ".навигации", "Навигация (" + (platform.preferences().getInt("prefUpKey", KeyEvent.KEYCODE_DPAD_UP) != 0 ? "настроено" : "отключено") + ")"));
                    ret.add(new QUESTION(">" + request + ".изменения громкости", "Управление громкостью (" + (platform.preferences().getInt("prefVolumeUpKey", KeyEvent.KEYCODE_VOLUME_UP) != 0 ? "настроено" : "отключено") + ")"));
                    ret.add(new QUESTION(">" + request + ".изменения скорости воспроизведения", "Управление скоростью воспроизведения (" + (platform.preferences().getInt("prefTempoIncKey", 0) != 0 ? "настроено" : "отключено") + ")"));
                    ret.add(new QUESTION(">" + request + ".открытия поиска", "Поиск (" + (platform.preferences().getInt("prefSearchKey", 0) != 0 ? "настроено" : "отключено") + ")"));
                    ret.add(new QUESTION(">" + request + ".перехода в книжную полку", "Книжная полка (" + (platform.preferences().getInt("prefBookshelfKey", 0) != 0 ? "настроено" : "отключено") + ")"));
                    ret.add(new QUESTION(">" + request + ".перехода в приёмную", "Приёмная (" + ((platform.preferences().getInt("prefRootKey", 0) != 0) ? "настроено" : "отключено") + ")"));
                    return new doResponse(">" + request, "Настройка управления кнопками. Выберите группу.", ret, false, false);
                }
            }
        } else {
            Vector<QUESTION> ret = new Vector<>();
            // Opening the group menu restarts capture from the group's first key.
            current_key = 0;
            ret.add(new QUESTION(">keys." + group + "/select", "Выбрать кнопк" + (settings.get(group).size() == 1 ? "у" : "и")));
            ret.add(new QUESTION(">keys." + group + "/reset", "Не использовать"));
            return new doResponse(">keys." + group, "Настройка кноп" + (settings.get(group).size() == 1 ? "ки" : "ок") + " " + group, ret, false, false);
        }
    }

    @Override
    public doResponse back(String request) {
        // Unregistering on every back ends any capture in progress; keys captured so far are not
        // saved.
        platform.unregisterKeyboardListener(this);
        // Uses the group and action from the last get, not the given request. From select or reset
        // it returns to the group menu, from a group menu to the group list, and from the list it
        // returns null.
        return group.length() != 0 ? (action.length() != 0 ? get(">keys." + group) : get("keys")) : null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only key releases are captured; presses are just logged and answered with true.
        Logger.d("KeysSelector", "onKeyDown(" + keyCode + ",...)");
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Logger.d("KeysSelector", "onKeyUp(" + keyCode + ",...)");
        // Reject a key already assigned earlier in this group
        for (int i = 0; i < current_key; i++) {
            if (keyCode == newKeys[i]) {
                platform.say("Эта кнопка уже используется. Пожалуйста, выберите другую.", "");
                return true;
            }
        }
        // Example for navigation (four keys): after the third release current_key is 3, which is
        // below 4, so another key is requested; the fourth release makes it 4 and the keys are
        // saved.
        newKeys[current_key++] = keyCode;
        if (current_key < settings.get(group).size()) {
            platform.top2bottom();
            return true;
        }
        // Writes newKeys[i] to the preference named by the group's i-th pair, so the keys map to
        // preferences in the order they were pressed.
        for (int i = 0; i < settings.get(group).size(); i++) {
            platform.preferences().putInt(settings.get(group).get(i).first, newKeys[i]);
        }
        // Capture ends here; current_key stays at the group size until the group menu resets it.
        platform.unregisterKeyboardListener(this);
        platform.say("Настройка сохранена", "bottom2top");
        return true;
    }
}
