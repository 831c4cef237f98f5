/*
 * Shows a fixed settings menu as a list the user steps through with swipes, putting the current
 * item on screen and speaking it through the activity. The list in use is held in `response`, and
 * the item index for each list id is kept in `stored_positions`, which `navigate`, `setPosition`,
 * `getPosition` and `top2bottom` all share. Choosing an item only speaks its label, using the item
 * id as the utterance id. The real action runs later in `onUtteranceComplete`, once the activity
 * reports that the speech has finished. A list must already be opened and positioned (by
 * `openDefault` or a non-zero `navigate`) before `top2bottom` runs.
 */
package com.av3715.player.controllers;

import com.av3715.player.MainActivity;
import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.bookInfoCompleteListener;
import com.av3715.player.interfaces.issueContentCompleteListener;
import com.av3715.player.interfaces.returnContentCompleteListener;
import com.av3715.player.interfaces.taskCompleteListener;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.structures.doResponse;

import java.util.HashMap;
import java.util.Vector;

public class settingsController implements userInterfaceBaseController, taskCompleteListener, bookInfoCompleteListener, issueContentCompleteListener, returnContentCompleteListener {
    /**
     * The list now shown, or null before `openDefault`. Most methods treat null as "no list" and
     * return early.
     */
    private doResponse response=null;
    /**
     * Maps a list id to its current item index, so going back to a list resumes at the same item.
     */
    private HashMap<String,Integer> stored_positions=new HashMap<>();
    MainActivity mainactivity;
    boolean firstSpeek=true;
    private String voicesearchrequest="";
    public settingsController(MainActivity mainactivity){
        this.mainactivity=mainactivity;
    };
    @Override
    public void bottom2top() {
        // Swipe gestures act only while the activity's `SelfSpeak` flag is set, and are ignored
        // otherwise.
        if (!mainactivity.SelfSpeak) return;
        backStep();
    }


    @Override
    public void bottom2top_long(int dbl_clicks) {

    }

    @Override
    public void decreaseSpeedPress() {

    }

    @Override
    public void increaseSpeedPress() {

    }

    @Override
    public void left2right() {
        if (!mainactivity.SelfSpeak) return;
        navigate(1);
    }


    @Override
    public void left2right_long(int dbl_clicks) {

    }

    @Override
    public void right2left() {
        if (!mainactivity.SelfSpeak) return;
        navigate(-1);
    }


    @Override
    public void right2left_long(int dbl_clicks) {

    }

    @Override
    public void top2bottom() {
        // Reads the stored index as an int, so it needs a non-null `response` and a position
        // already stored for its id, which `navigate` always writes.
        itemSelected(stored_positions.get(response.id));
    }


    @Override
    public void top2bottom_long(int dbl_clicks) {

    }

    @Override
    public void threeTouchInRow() {

    }

    @Override
    public void backPress() {
        // Works the opposite way to the swipes: it acts only when `SelfSpeak` is false, so each
        // mode has one way out of settings.
        if (mainactivity.SelfSpeak) return;
        mainactivity.settingsDone();
    }

    @Override
    public void onTaskComplete(doResponse response) {

    }

    @Override
    public void onUtteranceComplete(String utteranceId) {
        // After the return-content speech ends while the "issued" list is current, that list is
        // requested again from the library. `response` must not be null here.
        if (utteranceId.equals("returnContent")&&response.id.equals("issued"))
            mainactivity.library.getContentList(this,"issued");
        if (utteranceId.equals("voicesearchrequest")) {
            // The stored search text is sent to the library only after the request itself has been
            // spoken.
            mainactivity.library.getUsersResponses(this, "searchrequest", voicesearchrequest);
        }
        // a chosen item acts once its label is spoken; "exit" is done by the activity itself
        if (utteranceId.equals("program_settings")) mainactivity.processSystemCommand("настройки программы");
        if (utteranceId.equals("system_settings")) mainactivity.processSystemCommand("настройки системы");
        // Hands control to the categories controller before asking its settings provider for
        // "wifi", so later gestures go to that controller.
        if (utteranceId.equals("wifi")) {
            mainactivity.currentInterface = mainactivity.catController;
            mainactivity.catController.settingsProvider.get("wifi");
        }
    }

    public void openDefault() {
        Vector<QUESTION> items=new Vector<QUESTION>();
        items.add(new QUESTION("exit","Выход из программы"));
        items.add(new QUESTION("program_settings","Настройки программы"));
        items.add(new QUESTION("system_settings","Системные настройки"));
        items.add(new QUESTION("wifi","Подключиться к беспроводной сети"));
        // Every list built here has the id "settings", so its position in `stored_positions`
        // survives reopening the menu.
        response=new doResponse("settings","Настройки",items,false,false);
        navigate(0);
    }

    /**
     * `delta` is the step: -1, 0 or +1. With no list, a non-zero step opens the default menu
     * (which then calls `navigate(0)` itself) and a zero step does nothing.
     */
    private void navigate(int delta) {
        if (response==null) {
            if (delta!=0) openDefault();
            return;
        }
        int index=0;
        // A list seen for the first time starts at index 0 whatever the step is. Otherwise the
        // step is added to the stored index.
        if (stored_positions.containsKey(response.id)) index=stored_positions.get(response.id)+delta;
        // Indices wrap around. With 4 items, stored 3 plus 1 gives 4, which becomes 0. Stored 0
        // minus 1 gives -1, which becomes 3. An empty list ends at 0.
        if (index<0) index=response.items.size()-1;
        if (index>=response.items.size()) index=0;
        stored_positions.put(response.id,index);
        String titleText = response.label+".\r\n";
        String itemText;
        if (response.items.size()>0)
            itemText=String.format("%1$s.\r\nПункт %2$d из %3$d.",response.items.get(index).label,index+1,response.items.size());
        else itemText="Пустой список";
        mainactivity.tv.setText(titleText+itemText);
        // when moving between items only the item itself is spoken, without the list title
        mainactivity.say(((delta!=0)?"":titleText)+itemText,"");
        firstSpeek=false;
    }

    @Override
    public String currentBookId() {
        // Gives an id only for lists flagged as books with at least one item, taking the item at
        // the stored index.
        if (response!=null&&response.isbooks&&response.items.size()!=0)
            return response.items.get(stored_positions.get(response.id)).id;
        return null;
    }

    @Override
    public void onBookInfoComplete(doBookInfo bookinfo) {}

    /**
     * Refreshes the action bar subtitle, if there is one, and shows and speaks the current item
     * again together with the title.
     */
    public void updateUI() {
        if (response==null) return;
        if (mainactivity.ab!=null) mainactivity.ab.setSubtitle(response.label);
        navigate(0);
    }

    public String currentListId() {
        if (response==null) return null;
        return response.id;
    }

    @Override
    public void onLogOff() {

    }

    private void itemSelected(int index) {
        // Out-of-range indices and a missing list are ignored. The item id goes along as the
        // utterance id, and that id picks the action once speech completes.
        if (response==null||index<0||index>=response.items.size()) return;
        mainactivity.say(response.items.get(index).label,response.items.get(index).id);
    }

    @Override
    public void onItemClick(int position, long id) {
        itemSelected(position);
    }

    @Override
    public int getPosition() {
        // Returns -1 when there is nothing to point at, and 0 for a list not yet visited.
        if (response==null||response.items.size()==0) return -1;
        return stored_positions.containsKey(response.id)?stored_positions.get(response.id):0;
    }

    @Override
    public void setPosition(int position) {
        if (response==null) return;
        // Stores the value without checking it. The next `navigate` brings it back into range: 10
        // in a 4-item list becomes 0, and a negative value becomes the last item.
        stored_positions.put(response.id,position);
    }

    public void onIssueContentComplete(Boolean success,String message) {}

    public void onReturnContentComplete(Boolean success,String message) {}

    private void backStep() {
        // Logs the current list id, or "null", then hands control back to the activity.
        Logger.d("categoriesController", String.format("backStep (%1$s)", response==null?"null":response.id));
        mainactivity.settingsDone();
    }

    public void voiceSearchResult (String searchrequest) {}

}
