/*
 * Serves the playback settings menu and writes the chosen values to preferences. The menu lists
 * rewind on resume, default autostop and the experimental player with their current values, and
 * each has its own submenu. get decides by the request text: a ":" carries a value to store,
 * ".pref" without ":" opens one setting's submenu, and anything else builds the list. Checkbox
 * submenus go to one shared CheckBoxChooser after its label is set, while the autostop submenu
 * lists an Autostop's intervals by index. back drops the ".pref" suffix to return to the list.
 */
package com.av3715.player.settings;

import com.av3715.player.interfaces.menuProvider;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.navigation.Autostop;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doResponse;

import java.util.Vector;

public class PlaybackSettings extends menuProvider {
    /**
     * Shared by both checkbox settings; its label is overwritten before each delegation, so it
     * must be set right before checkBoxChooser.get.
     */
    CheckBoxChooser checkBoxChooser = null;

    public PlaybackSettings(platformInterface platform) {
        super(platform);
        checkBoxChooser = new CheckBoxChooser(platform);
    }

    @Override
    public doResponse get(String request) {
        int Pos = request.indexOf(":");
        // "...pref<Name>:<value>" stores the chosen value
        if (Pos > 0) {
            // Autostop is stored as the interval index in text form; choosing the third item, for
            // example, stores "2".
            if (request.indexOf("prefDefaultAutostop") > 0) {
                platform.preferences().putString("prefDefaultAutostop", request.substring(request.indexOf(":") + 1));
            }
            else
               platform.preferences().putBoolean(request.indexOf("prefRewindOnResume") > 0 ? "prefRewindOnResume" :"prefUseBookPlayer", request.substring(request.indexOf(":")+1).equals("on"));
            return null;
        }
        if(request.indexOf(".pref")>0) {
            if (request.indexOf("prefRewindOnResume") > 0) {
                checkBoxChooser.setLabel("Возобновление прослушивания с запасом.\n" +
                        "Начинать воспроизведение за 5 секунд до запомненной позиции.");
            }
            else{
            if(request.indexOf("prefDefaultAutostop")>0){

                Vector<QUESTION> Questions = new Vector<QUESTION>();
                // An Autostop is built here only to read its interval list; index 0 is labelled as
                // disabled instead of by its name.
                Autostop autostop = new Autostop(null, false);
                for (int i = 0; i < autostop.intervals.size(); i++) {
                    // Each id contains ":", so choosing an item leads to the storing branch at the
                    // top of get.
                    Questions.add(new QUESTION(">" + request + ".prefDefaultAutostop:" + i,
                            i > 0 ? autostop.intervals.get(i).name : "отключен"));
                }
                return new doResponse(">" + request, "Автостоп по умолчанию", Questions, false, false);
            }
            else
            checkBoxChooser.setLabel("Использовать эксперементальный модуль воспроизведения.\n" +
                    "Позволяет уменьшить паузы при прослушивании с использованием медленного соединения, бесшовно переходить между фрагментами, а также регулировать скорость воспроизведения. Не доступен в тестовых разделах.");
            }
            return checkBoxChooser.get(request);
        }
        Vector<QUESTION> Questions = new Vector<QUESTION>();
        Questions.add(new QUESTION(">"+request+".prefRewindOnResume",
                "Возобновление прослушивания с запасом."+
                        " ("+(platform.preferences().RewindOnResume()?"Включено":"Выключено")+")"));
        Autostop autostop = new Autostop(null, false);
        // The stored index is looked up in the same interval list, so it matches the submenu's
        // numbering; 0 is shown as disabled.
        int as = Integer.parseInt(platform.preferences().defaultAutostop());
        Questions.add(new QUESTION(">"+request+".prefDefaultAutostop",
                "Автостоп по умолчанию"+" ("+(as==0?"отключен":autostop.intervals.get(as).name)+")"));

        Questions.add(new QUESTION(">"+request+".prefUseBookPlayer",
                "Использовать эксперементальный модуль воспроизведения."+
                        " ("+(platform.useExperementalPlayback()?"Включено":"Выключено")+")"));
        return new doResponse(">"+request,
                "Настройка воспроизведения", Questions,false, false);
    }

    @Override
    public doResponse back(String request) {
        // Example: "X.prefDefaultAutostop" goes back to get("X"), which is the list; a request
        // without ".pref" gives null.
        return request.indexOf(".pref")>0?get(request.substring(0,request.indexOf(".pref"))):null;
    }

}
