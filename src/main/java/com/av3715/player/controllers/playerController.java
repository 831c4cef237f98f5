/*
 * Drives playback of one book. It turns gestures, button clicks, player progress callbacks,
 * speech-completion callbacks and library responses into calls on the player (mp), spoken messages
 * through platform.say and label changes on playerView. playBook stores the book and binds the
 * player service; setPlayer attaches the player, and playBookAfterServiceConnected restores the
 * saved position and tempo and starts with a spoken intro; playDone saves the position, stops and
 * detaches the player. Many spoken messages carry a tag that comes back through
 * onUtteranceComplete, which carries on the pending action (starting playback, the next rewind
 * step, finishing autostop). Continuous rewind keeps its start point, step index and direction in
 * fields and steps through rewind_steps until released or cancelled.
 */
package com.av3715.player.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.media.session.MediaControllerCompat;

import com.av3715.player.MainActivity;
import com.av3715.player.bookplayer.Logger;
import com.av3715.player.bookplayer.PlayerInterface;
import com.av3715.player.interfaces.ListeningTempoInterface;
import com.av3715.player.interfaces.UserBookmarksInterface;
import com.av3715.player.interfaces.autostopOnAutoStopListener;
import com.av3715.player.interfaces.bookInfoCompleteListener;
import com.av3715.player.interfaces.bookmarksInterface;
import com.av3715.player.interfaces.issueContentCompleteListener;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.interfaces.playerControlInterface;
import com.av3715.player.interfaces.playerProgressListener;
import com.av3715.player.interfaces.playerViewInterface;
import com.av3715.player.interfaces.returnContentCompleteListener;
import com.av3715.player.libraryClass;
import com.av3715.player.navigation.Autostop;
import com.av3715.player.navigation.rewindStep;
import com.av3715.player.navigation.rewindSteps;
import com.av3715.player.storage.BookState;
import com.av3715.player.storage.DownloadState;
import com.av3715.player.structures.PlaybackState;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.timeUtils;

import java.util.AbstractMap;
import java.util.Vector;

/**
 * Handles gestures from userInterfaceBaseController plus callbacks for library requests, player
 * progress, autostop and book info. mp is null until setPlayer runs and again after playDone, so
 * every method that calls mp without a null check needs a bound player.
 */
public class playerController
        implements userInterfaceBaseController,
        issueContentCompleteListener,
        returnContentCompleteListener,
        playerProgressListener,
        autostopOnAutoStopListener,
        bookInfoCompleteListener {
    //region playerControllerFields
    playerViewInterface playerView;
    platformInterface platform;
    libraryClass library;
    doBookInfo book;
    MediaControllerCompat mediaController;
    long quitRequestTM = 0;
    long returnRequestTM = 0;
    boolean firstSpeek = true;
    /**
     * Stores the resume position per book id, read in playBookAfterServiceConnected and written by
     * storeCurrentPosition; taken from playerView once, in the constructor.
     */
    bookmarksInterface bookmarks = null;
    /**
     * Per-book lists of positions the user marked, used by addBookmark and openBookmark.
     */
    UserBookmarksInterface userBookmarks = null;
    /**
     * Per-book tempo, written by setTempo and changeTempo and read back when a book starts.
     */
    ListeningTempoInterface listeningTempo = null;
    /**
     * When zero or more, overrides the saved bookmark on the next start. It is then reset to -1,
     * so it applies only once.
     */
    int bookmarksRestorePosition = -1;
    /**
     * Bumped for each book-start announcement and whenever navigate interrupts speech. The tag
     * "bookBegin"+counter then matches only the latest announcement, so an interrupted or older
     * one cannot start playback when its completion is reported.
     */
    int startCounter = 0;
    /**
     * Position startPlayback resumes from after the intro; zero or less means file 0 from its
     * start.
     */
    int bookBeginPos = 0;
    //endregion
    long previosPositionSavePosition = 0;
    /**
     * Set only when onCallStart paused audio that was playing, so onCallFinish resumes playback
     * only if the call was what paused it.
     */
    boolean onCallPause = false;
    /**
     * Keeps the end-of-book message from repeating on every progress tick. Cleared when a file
     * starts, when playback starts and when a rewind ends or is cancelled; getPlaybackMode reports
     * 3 while it is set.
     */
    public boolean bookEndAnnounced = false;
    boolean bookPause = false;
    /**
     * Ordered step table. Entry i gives the spoken label and the offset pos, in the same units as
     * player positions. Each offset is measured from the rewind start, not added to the previous
     * step.
     */
    rewindSteps rewind_steps = new rewindSteps();
    /**
     * Autostop timer; userAction is called on every user gesture to restart its countdown.
     */
    public Autostop autostop = null;
    long playedPosition = -1;
    /**
     * Last played value from the player. Once it exceeds 10000, currentStoredPosition follows the
     * live position.
     */
    long playedDuration = 0;
    /**
     * Position treated as really listened to. storeCurrentPosition saves it, and changeFile offers
     * a jump back to it.
     */
    long currentStoredPosition = 0;
    /**
     * Latest position reported by onPlayerProgress; changeFile compares it with
     * currentStoredPosition and with file starts.
     */
    long currentPosition = 0;
    /**
     * Reset by playBook. The intro names a non-zero tempo only while this is false, and setTempo
     * speaks changes only once it is true, so the tempo restored at start is applied silently.
     */
    boolean tempoAnnounced = false;
    private playerControlInterface mp = null;
    private PauseMenu pauseMenu = null;
    private boolean addToDownloadQueue = false;
    /**
     * Set only when audioFocusTransient paused live playback, so audioFocusGain resumes only in
     * that case.
     */
    private boolean pauseOnAudioFocusLoss = false;
    /**
     * Signed count of rewind steps picked with Next/Prev while paused outside self-speak mode; 0
     * means none. playPauseClick applies it on resume. Example: two Prev gestures give -2, and
     * resuming seeks to current position minus rewind_steps.get(1).pos.
     */
    private int PauseRewindePos = 0;
    /**
     * Extra offset added to the position on resume when no steps are pending; cleared together
     * with PauseRewindePos when playback is paused.
     */
    public int ResumeOffset = 0;
    Vector<AbstractMap.SimpleEntry<Long, Integer>> battery_journal =
            new Vector<AbstractMap.SimpleEntry<Long, Integer>>();
    int previos_battery_level = -1;

    // Поддержка перемоток во время озвучки

    // Флаг непрерывной перемотки
    public boolean repeatSeekWithSelfSupport = false;

    // Флаг, что механизм прекращения перемотки включен
    public boolean repeatSeekWithSelfSupportIsAlive = false;

    // Флаг, что механизм прекращения перемотки таймером включен
    public boolean repeatSeekWithSelfSupportAutoAlive = false;


    /**
     * Takes the bookmark, user-bookmark and tempo stores from the view once and builds the pause
     * menu and autostop timer bound to this controller; no player is attached yet.
     */
    public playerController(
            playerViewInterface playerView,
            platformInterface platform,
            libraryClass library) {
        this.playerView = playerView;
        this.platform = platform;
        this.library = library;

        this.bookmarks = playerView.getBookmarks();
        this.userBookmarks = this.playerView.getUserBookmarks();
        this.listeningTempo = this.playerView.getListeningTempo();
        this.pauseMenu = new PauseMenu(this);

        autostop = new Autostop(this, true);
    }

    /**
     * Returns null before setPlayer and after playDone.
     */
    public playerControlInterface getPlayer() {
        return this.mp;
    }


    /**
     * Saves the position before toggling so the bookmark holds the pause point. playpause toggles,
     * so call this only while playing. In self-speak mode the pause menu then takes over gestures.
     */
    private void pause() {
        autostop.userAction();

        storeCurrentPosition();

        mp.playpause();
        playerView.setSubtitle("Пауза");
        playerView.setPlayButtonLabel("Воспроизвести");

        if (platform.isSelfSpeak())
            pauseMenu.activate();
    }

    /**
     * Stops any speech first so a message does not overlap the resumed audio; like pause, it
     * relies on playpause toggling from the paused state.
     */
    private void unpause() {
        autostop.userAction();

        if (platform.ttsIsSpeaking())
            platform.ttsStop();

        mp.playpause();
        playerView.setSubtitle("Прослушивание");
        playerView.setPlayButtonLabel("Пауза");
    }


    // Back
    @Override
    public void bottom2top() {
        autostop.userAction();

        // While connectionProcess has no free permits a library request is under way, and the
        // gesture is ignored.
        if (library.connectionProcess.availablePermits() == 0)
            return;

        // In the pause menu, back() returning false means the menu has nowhere to go back to, so
        // playback resumes. Outside the menu, Back resumes a paused player or leaves a playing one
        // through playDone.
        if (pauseMenu.isActive()) {
            if (pauseMenu.back() == false)
                unpause();
        } else {
            if (mp.isPaused()) {
                unpause();
            } else {
                this.playDone();
            }
        }
    }

    @Override
    public void bottom2top_long(int tick) {

    }

    // Next
    @Override
    public void left2right() {
        if (repeatSeekWithSelfSupport) {
            // Нажатие во время непрерывной перемотки только останавливает её
            repeatSeekWithSelfSupport = false;
        } else
            navigate(+1);
    }

    // Prev
    @Override
    public void right2left() {
        if (repeatSeekWithSelfSupport) {
            // Нажатие во время непрерывной перемотки только останавливает её
            repeatSeekWithSelfSupport = false;
        } else
            navigate(-1);
    }

    @Override
    public void threeTouchInRow() {

    }

    // Pause
    @Override
    public void top2bottom() {
        // Ignored while the player is preparing. At the end of the book it only speaks a message.
        // With the pause menu open it selects the current item.
        autostop.userAction();

        if (mp.isPreparing()) return;

        if (mp.bookEnd()) {
            platform.say("Конец книги", "");
            return;
        }

        if (pauseMenu.isActive()) {
            pauseMenu.select();
            return;
        }

        pause();
    }

    // Repeat seek forward
    @Override
    public void left2right_long(int tick) {
        // Only the first tick (0) of a hold starts the rewind; later steps come from
        // onUtteranceComplete("rewind") calling processRewindTick.
        autostop.userAction();
        if (tick == 0)
            repeatSeek(+1);
    }

    // Repeat seek backward
    @Override
    public void right2left_long(int tick) {
        autostop.userAction();
        if (tick == 0)
            repeatSeek(-1);
    }

    @Override
    public void top2bottom_long(int tick) {
        // An issued book starts downloading at once. Otherwise the book is issued first;
        // onIssueContentComplete starts the download only if playerView's autostart flag is set.
        autostop.userAction();

        if (library.isIssued(book.id)) {
            startBookDownload();
        } else {
            library.issueContent(this, book.id);
        }
    }

    @Override
    public void backPress() {
        // In self-speak mode the system back press is ignored unless the doNotBlockHome preference
        // allows it; it is also ignored while a library request holds connectionProcess.
        if (platform.isSelfSpeak() && !platform.preferences().doNotBlockHome())
            return;

        if (library.connectionProcess.availablePermits() == 0)
            return;

        playDone();
    }

    @Override
    public void onIssueContentComplete(Boolean success, String book_id) {
        // A null result is announced as an error and nothing changes. Otherwise the view and the
        // stored BookState are marked as on the shelf, and a pending autostart download is started
        // and its flag cleared.
        if (success == null) {
            platform.say("Ошибка во время добавлена книги на книжную полку", "");
            return;
        }
        platform.say("Книга добавлена на книжную полку", "");
        playerView.bookshelfStateChanged(true);
        platform.bookStateChanged(currentBookId(), new BookState(true, null));
        if (playerView.isAutostartDownloadBook()) {
            startBookDownload();
            playerView.unsetAutostartDownloadBook();
        }
        playerView.switchIssueReturnButtons(true);
    }

    @Override
    public void onReturnContentComplete(Boolean success, String book_id) {
        if (success == null) {
            platform.say("Ошибка во время снятия книги с книжной полки", "");
            return;
        }

        // Если снимаем с полки загруженную книгу, её следует удалить
        platform.getDownloader().remove(book_id);

        playerView.bookshelfStateChanged(false);
        platform.bookStateChanged(book_id, new BookState(false, null));

        // The "returnContent" tag makes onUtteranceComplete call playDone once this message ends.
        // Together with the playDone below, playDone can run twice; the second call returns early
        // because mp is null by then.
        platform.say("Книга снята с книжной полки", "returnContent");

        if (playerView.currentListId().equals("issued"))
            playDone();
        else {
            playerView.switchIssueReturnButtons(false);
        }
    }

    /**
     * Works out the rewind target as rewindStartPos + rewindDirection * pos. Example: start 30000,
     * backward, step pos 60000 gives -30000, so the book restarts from its start through the intro
     * path. A target at or past the duration plays file index filesCount, the same cap changeFile
     * allows. Returns true when it clamped, telling the caller to stop stepping.
     */
    private boolean rewindBound(rewindStep rewindStep) {
        int rewindPosition = rewindStartPos + rewindDirection * rewindStep.pos;
        if (rewindPosition <= 0) {
            playFile(0, 0, true, false);
            return true;
        } else if (rewindPosition >= mp.getDuration()) {
            mp.playfile(mp.filesCount());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onUtteranceComplete(String id) {
        // The ids tested here are the tags this class passes to platform.say, so each message can
        // trigger the follow-up action.
        Logger.d("playerController", "onUtteranceComplete(" + id + ")");

        // Only the announcement tagged with the current startCounter starts playback.
        if (id.equals(String.format("bookBegin%1$d", startCounter)))
            startPlayback();

        if (id.equals("rewind")) {
            Logger.d("TTS", "rewind");
            // A rewind label finished; the next step is taken, with tick false and steps 0, which
            // counts as one step unless release is detected.
            processRewindTick(false, 0);
        }

        // Autostop message finished: the timer is disabled, the position saved and playback paused
        // if still running; in self-speak mode the player is also closed.
        if (id.equals("autostop")) {
            autostop.Disable();
            storeCurrentPosition();
            if (!mp.isPaused()) {
                mp.playpause();

                if (platform.isSelfSpeak()) playDone();

            }
        }

        if (id.equals("playpause")) {
            // Paired with changeTempo, which toggles playback off before speaking the new tempo,
            // so this toggles it back on when the speech ends.
            mp.playpause();
        }

        if (id.equals("pause")) {
            mp.pause();
        }

        if (id.equals("returnContent")) {
            playDone();
        }
    }

    @Override
    public String currentBookId() {
        return book.id;
    }

    /**
     * Works out the start position. Example: a saved bookmark of 12000 with RewindOnResume gives
     * 7000, while 3000 clamps to 0. A pending bookmarksRestorePosition replaces both, with no step
     * back.
     */
    public void playBookAfterServiceConnected() {
        int bk_position = 0;
        bk_position = bookmarks.get(book.id);
        if (platform.preferences().RewindOnResume()) {
            bk_position -= 5000;
            if (bk_position < 0) bk_position = 0;
        }
        if (bookmarksRestorePosition >= 0) {
            bk_position = this.bookmarksRestorePosition;
            this.bookmarksRestorePosition = -1;
        }


        // Seeding the stored position makes early autosaves keep this point until more than 10000
        // has been played.
        currentStoredPosition = bk_position;


        mp.setSessionID(library.getSessionId());
        mp.setBook(book, platform.useExperementalPlayback());
        playerView.setTempoControlVisibility(mp.setTempoSupported());
        // The book must be set before seeking and before the tempo is restored. tempoAnnounced is
        // still false here (playBook reset it), so setTempo applies the saved tempo without
        // speaking.
        mp.seek(bk_position, false);
        if (mp.setTempoSupported())
            setTempo(this.listeningTempo.get(this.book.id));
        playerView.setSubtitle("Прослушивание");
        playerView.setPlayButtonLabel("Пауза");

        // The default autostop preference is a string, parsed to int for both the timer and its
        // button.
        autostop.setPosition(Integer.parseInt(platform.preferences().defaultAutostop()));
        platform.updateAutostopButton(Integer.parseInt(platform.preferences().defaultAutostop()));
        autostop.userAction();

        platform.requestAudioFocus();

        // File 0 with bookStart true takes the intro path in playFile, resuming at bk_position
        // once the message ends or at once outside self-speak mode.
        playFile(0, bk_position, true, true);
    }

    /**
     * Only stores the book and binds the service. setPlayer and playBookAfterServiceConnected must
     * run afterwards, since both need the book and the player.
     */
    public void playBook(doBookInfo book) {
        this.book = book;
        tempoAnnounced = false;
        pauseOnAudioFocusLoss = false;
        playerView.bindPlayerService();
    }

    private void navigate(int direction) {
        // Сбрасываем таймер автостопа
        autostop.userAction();

        // Отрубаем звук
        if (platform.ttsIsSpeaking()) {
            // Bumping the counter before stopping speech keeps an interrupted book-start message
            // from starting playback when its completion is reported.
            startCounter++;
            platform.ttsStop();
        }

        // While playing, or in self-speak mode, the gesture moves in the pause menu, resumes a
        // paused player, or changes file; forward at the end of the book is refused with a
        // message.
        if (platform.isSelfSpeak() ||
                !mp.isPaused()) {
            if (pauseMenu.isActive()) {
                pauseMenu.navigate(direction);
            } else {
                if (mp.isPaused()) {
                    if (platform.ttsIsSpeaking()) platform.ttsStop();
                    mp.start();
                } else {
                    if (direction > 0) {
                        if (mp.bookEnd()) {
                            platform.say("Конец книги", "");
                            return;
                        }
                    }
                    changeFile(direction, true);
                }
            }
        } else {
            // Player is paused
            PauseRewindePos += direction;
            if (PauseRewindePos != 0) {
                platform.say(
                        ((PauseRewindePos - direction == 0) ? "Перемотка " : "") +
                                (PauseRewindePos < 0 ? "Минус " : "") +
                                rewind_steps.get(Math.abs(PauseRewindePos) - 1).label,
                        ""
                );
                this.playerView.updatePlaybackProgress(mp.currentFileId(),
                        mp.filesCount(),
                        mp.getCurrentPosition() +
                                ((PauseRewindePos > 0) ? 1 : -1) * rewind_steps.get(Math.abs(PauseRewindePos) - 1).pos,
                        mp.getDuration(),
                        false
                );
            } else {
                platform.say("ноль секунд", "");
                this.playerView.updatePlaybackProgress(mp.currentFileId(),
                        mp.filesCount(),
                        mp.getCurrentPosition(),
                        mp.getDuration(),
                        false
                );
            }
        }
    }

    /**
     * Changes file without starting playback, so labels show paused and mp.playfile gets
     * playing=false.
     */
    public void nextFile() {
        autostop.userAction();
        changeFile(1, false);
    }

    public void previosFile() {
        autostop.userAction();
        changeFile(-1, false);
    }

    /**
     * Picks the target with three checks before a plain file step. Example: stored 120000 in the
     * current file, live 140000, backward: the gap of 20000 is over 10000, so it seeks to 120000;
     * at 125000 the gap is 5000 and the next rules decide.
     */
    private void changeFile(int direction, boolean playing) {
        int newFileId = 0;
        boolean positionRestored = false;

        // Вычисление файла
        newFileId = mp.currentFileId() + direction;
        // Clamped to 0..filesCount, the same upper index rewindBound uses for the end of the book.
        if (newFileId < 0) newFileId = 0;
        if (newFileId > mp.filesCount()) newFileId = mp.filesCount();

        int fileIdByPos = mp.getFileIdByPos(currentStoredPosition);
        Logger.d("playerController", "Navigation resolv\n" +
                "currentPosition: " + currentPosition + "\n" +
                "currentFileId: " + mp.currentFileId() + "\n" +
                "currentStoredPosition: " + currentStoredPosition + "\n" +
                "storedPositionFileId: " + fileIdByPos + "\n" +
                "currentPosition-currentStoredPosition=" + (currentPosition - currentStoredPosition)
        );

        if (playing) {
            playerView.setSubtitle("Прослушивание");
            playerView.setPlayButtonLabel("Пауза");
        } else {
            playerView.setSubtitle("Пауза");
            playerView.setPlayButtonLabel("Воспроизвести");
        }

        // The stored position lies in this file. Forward while still before it jumps ahead to it;
        // backward more than 10000 past it jumps back to it.
        if (
                currentStoredPosition > 0 &&
                        fileIdByPos == mp.currentFileId() &&
                        (
                                (
                                        (direction > 0) &&
                                                (currentPosition < currentStoredPosition)
                                ) ||
                                        (
                                                (direction < 0) &&
                                                        (currentPosition - currentStoredPosition > 10000)
                                        )
                        )
        ) {
            Logger.e("playerController", "Navigate to stored position");
            mp.seek((int) currentStoredPosition, playing);
            positionRestored = true;
        } else if (
                // Если направление назад и мы не находимся на первом или последнем файле...
                direction < 0 && mp.currentFileId() != mp.filesCount() &&
                        mp.currentFileId() != 0 &&
                        (currentPosition - mp.getFileStartPosition(mp.currentFileId())) >= 10000
        ) {
            Logger.e("playerController", (currentPosition - mp.getFileStartPosition(mp.currentFileId())) + " from beginning - navigate to file start");
            playFile(mp.currentFileId(), 0, false, playing);
        } else if (
                // Сохранённая позиция находится в предыдущем файле
                currentStoredPosition > 0 &&
                        mp.currentFileId() > 0 &&
                        direction < 0 &&
                        (fileIdByPos == mp.currentFileId() - 1) &&
                        ((currentPosition - currentStoredPosition) > 10000)
        ) {
            Logger.e("playerController", "Play stored position in previos file");
            mp.playposition((int) currentStoredPosition, playing);
            positionRestored = true;
        } else {
            playFile(newFileId, 0, false, playing);
        }

        // Nothing is spoken at the end of the book. At file 0, position 0 "Начало книги" is
        // spoken; otherwise the 1-based file number, with a marker when a stored position was
        // restored.
        if (!mp.bookEnd())
            if (mp.currentFileId() == 0 &&
                    mp.getCurrentPosition() == 0
            )
                platform.say("Начало книги", "");
            else
                platform.say(
                        "" +
                                (mp.currentFileId() + 1) +
                                (positionRestored ? " (сохранённая позиция)" : ""),
                        ""
                );
    }

    public void playFile(int fileId) {
        playFile(fileId, 0, false, true);
    }

    /**
     * Only file 0 with bookStart takes the intro path: stop, bump startCounter, seek, then speak a
     * resume or start message tagged with the counter. A non-zero tempo is mentioned once per
     * book. In self-speak mode playback waits for onUtteranceComplete; otherwise it starts
     * straight away. Other calls play the file from its start.
     */
    public void playFile(int fileId, int bookBeginPos, boolean bookStart, boolean playing) {
        bookEndAnnounced = false;

        if (playing) {
            playerView.setSubtitle("Прослушивание");
            playerView.setPlayButtonLabel("Пауза");
        } else {
            playerView.setSubtitle("Пауза");
            playerView.setPlayButtonLabel("Воспроизвести");
        }

        if (fileId == 0 && bookStart) {
            mp.stop();
            startCounter++;
            this.bookBeginPos = bookBeginPos;
            mp.seek(bookBeginPos, false);
            platform.say(
                    ((bookBeginPos > 0) ? "Возобновление прослушивания" : "Начало книги") +
                            ((!tempoAnnounced &&
                                    (mp.getTempo() > 0)) ? "\nСкорость плюс " + mp.getTempo() + " процентов" : ""),
                    String.format("bookBegin%1$d", startCounter));
            tempoAnnounced = true;
            if (!platform.isSelfSpeak())
                startPlayback();
            return;
        }
        mp.playfile(fileId, 0, playing);
    }

    /**
     * Restarts the autosave clock and clears the call and end-of-book flags before playing, then
     * resumes at bookBeginPos or plays file 0 from its start.
     */
    private void startPlayback() {
        previosPositionSavePosition = System.currentTimeMillis();
        onCallPause = false;
        bookEndAnnounced = false;
        if (platform.ttsIsSpeaking())
            platform.ttsStop();

        playerView.switchIssueReturnButtons(library.isIssued(book.id));

        if (bookBeginPos > 0)
            mp.playposition(bookBeginPos, true);
        else
            mp.playfile(0, 0, true);

        playerView.setSubtitle("Воспроизведение");
        playerView.setPlayButtonLabel("Пауза");
    }

    /**
     * Speaks the clock time, title, 1-based fragment of total, listened and total time, and
     * battery level; at the end of the book it speaks a shorter form.
     */
    public void sayInfo() {
        if (!mp.bookEnd())
            platform.say(
                    "Время " + timeUtils.current_time_str() + ". " +
                            String.format("%1$s. Фрагмент %2$d из %3$d. Прослушано %4$s из %5$s.",
                                    book.title,
                                    mp.currentFileId() + 1,
                                    mp.filesCount(),
                                    timeUtils.pos2human(mp.getCurrentPosition()),
                                    timeUtils.pos2human(mp.getDuration())
                            ) + ". " +
                            "Заряд аккумулятора: " +
                            platform.getBatteryStatus(),
                    ""
            );
        else
            platform.say(
                    "Время " + timeUtils.current_time_str() + ". " +
                            String.format(
                                    "%1$s. Конец книги.",
                                    book.title
                            ) +
                            " Заряд аккумулятора: " +
                            platform.getBatteryStatus(),
                    ""
            );
    }

    /**
     * Saves currentStoredPosition rather than the live position, so a spot reached without more
     * than 10000 played is not written. Past the end, the bookmark is cleared unless
     * RewindOnResume is on. Otherwise the value is capped below the duration; example: duration
     * 3600000, stored 3600000, saved 3599999.
     */
    private void storeCurrentPosition() {
        // Если позиция в конце книги, закладка сбрасывается, кроме случая, когда включена
        // соответствующая настройка

        if (mp.getCurrentPosition() >= mp.getDuration() && !platform.preferences().RewindOnResume()) {
            bookmarks.unset(book.id);
            platform.setCurrentBook(null);
        } else {
            bookmarks.set(book.id, currentStoredPosition < mp.getDuration() ? (int) currentStoredPosition : mp.getDuration() - 1);
            platform.setCurrentBook(book);
        }
    }


    /**
     * These two make play and pause idempotent: each only toggles when the player is not already
     * in the requested state.
     */
    public void playClick() {
        if (mp.isPlaying()) return;
        playPauseClick();
    }

    public void pauseClick() {
        if (mp.isPaused()) return;
        playPauseClick();
    }

    /**
     * Time in ms of the last single play/pause click, used to spot a double click.
     */
    private long previosPlayPauseClick = 0;

    public void playPauseClick() {
        final String prefListeningLabel = "Прослушивание";
        final String pauseLabel = "Пауза";

        if (repeatSeekWithSelfSupport) {
            // Нажатие во время непрерывной перемотки только останавливает её
            repeatSeekWithSelfSupport = false;
        } else if (!mp.isPreparing()) {

            autostop.userAction();

            // A second click within 1500 ms, when the first one paused and the preference is on,
            // resumes 15000 earlier, clamped at 0. Example: paused at 10000, resume at 0.
            if ((System.currentTimeMillis() - previosPlayPauseClick) <= 1500 && mp.isPaused() &&
                    (platform.preferences().getBoolean("prefFastPauseStepback", true))
                    ) {
                // Двойное нажатие выполняет перемотку на 15 секунд назад
                mp.seek(Math.max(mp.getCurrentPosition() - 15000, 0));
                mp.playpause();
                playerView.setSubtitle(prefListeningLabel);
                playerView.setPlayButtonLabel(pauseLabel);
            } else {
                previosPlayPauseClick = System.currentTimeMillis();
                // Labels are chosen from the state before the toggle: a paused player is about to
                // resume.
                playerView.setSubtitle(mp.isPaused() ? prefListeningLabel : pauseLabel);
                playerView.setPlayButtonLabel(mp.isPaused() ? pauseLabel : "Воспроизвести");
                // Outside self-speak mode, pausing drops pending offsets and resuming applies the
                // pending step count, or ResumeOffset when there is none, before toggling.
                if (!platform.isSelfSpeak()) {
                    if (!mp.isPaused()) {
                        PauseRewindePos = 0;
                        ResumeOffset = 0;
                    } else if (PauseRewindePos != 0)
                        mp.seek(mp.getCurrentPosition()
                                +
                                (((PauseRewindePos < 0) ? -1 : 1)
                                        *
                                        rewind_steps.get(Math.abs(PauseRewindePos) - 1).pos));
                    else if (ResumeOffset != 0)
                        mp.seek(mp.getCurrentPosition() + ResumeOffset);
                }
                mp.playpause();
            }
        }
    }

    /**
     * Passes a periodic tick to the player, logging instead of failing when none is attached.
     */
    public void pulse() {
        if (mp == null) {
            Logger.d("playerController", "pulse(mp is null)");
            return;
        }
        mp.onPulse();
    }

    public void onBookEnd() {
        Logger.d("playerController", "onBookEnd()");
    }

    @Override
    public void onPlayerProgress(int fileId, int filesCount, int position, int duration, int played) {
        if (mp == null) return;

        this.currentPosition = position;
        this.playedDuration = played;
        // The stored position follows the live one only after more than 10000 has been played.
        if (this.playedDuration > 10000) {
            currentStoredPosition = position;
        }
        // The autostop countdown moves only while audio plays; the notify flag is shown in the
        // progress update.
        if (mp.isPlaying()) autostop.Update();
        boolean autostopNotification = mp.isPlaying() && autostop.doNotify();

        // When autostop asks for a fade and the preference is "fadeout", the volume is faded
        // before the stop.
        if (autostop.doFadeOut() &&
                platform.preferences().getString("prefAutostop",
                        "sound").equals("fadeout")) {
            mp.fadeOut(20);
        }


        // With the screen off, the UI is updated only to announce the end of the book once or to
        // show an autostop notice; && binds tighter than ||.
        if (!platform.screenIsOff() || mp.bookEnd() && !bookEndAnnounced || autostopNotification) {
            if (mp.bookEnd() && !bookEndAnnounced) {
                platform.say("Конец книги", "");
                bookEndAnnounced = true;
            }
            playerView.updatePlaybackProgress(
                    fileId, filesCount,
                    position, duration,
                    autostopNotification
            );
        }

        // Autosaves at most every 10000 ms of wall-clock time while playing.
        if (mp.isPlaying() == true && (System.currentTimeMillis() - previosPositionSavePosition) > 10000) {
            previosPositionSavePosition = System.currentTimeMillis();
            // Сохраняем позицию каждые 10 секунд
            Logger.d("MainActivity", "Autosave position");
            storeCurrentPosition();
        }
    }

    /**
     * The order matters: the position is saved while the player is still there, then it is stopped
     * and unbound, mp is cleared so later calls return early, and audio focus is released before
     * the view is told.
     */
    public void playDone() {
        // Иногда это вызывается даже когда плеера нет, следует игнорировать
        if (mp == null) return;

        Logger.d("playerController", "playDone()");

        storeCurrentPosition();

        mp.stop();
        playerView.unbindPlayerService();
        mp = null;

        platform.releaseAudioFocus();


        playerView.onPlayDone();
    }

    @Override
    public void onAutoStop() {
        // Если в паузе, то не надо включать автостоп

        if (mp.isPaused()) return;

        if (!platform.isSelfSpeak()) {
            mp.playpause();
            MainActivity.mThis.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playerView.setSubtitle("Пауза (автостоп)");
                    playerView.setPlayButtonLabel("Воспроизвести");
                    if (platform.preferences().getString("prefAutostop", "sound").equals("sound"))
                        MainActivity.mThis.autostop.start();
                    if (platform.preferences().getString("prefAutostop", "sound").equals("tts"))
                        platform.say("Автостоп", "autostop", true, true);
                }
            });
        } else {
            platform.say("Автостоп", "autostop");
        }
    }

    @Override
    public void onStateChanged(String text) {
        // Speaks a state message with an empty tag, so no follow-up action is triggered.
        platform.say(text, "");
    }

    /**
     * Reports whether the pause menu is open, not the player's own paused state; getPlaybackMode
     * relies on this.
     */
    public boolean isPaused() {
        return pauseMenu.isActive();
    }

    @Override
    public int getPosition() {
        if (pauseMenu.isActive())
            return pauseMenu.getPosition();
        return mp.getCurrentPosition();
    }

    @Override
    public void setPosition(int position) {
        if (pauseMenu.isActive())
            pauseMenu.setPosition(position);
        else
            mp.seek(position);
    }

    public void setPosition(int position, boolean playing) {
        if (pauseMenu.isActive())
            pauseMenu.setPosition(position);
        else
            mp.seek(position, playing);
    }

    /**
     * Out-of-range values are refused with a spoken limit, and the tempo is left as it was. The
     * value is saved before it is applied, and player errors are ignored. The label shows tempo +
     * 100, so tempo 20 shows "Скорость: 120%". Changes are spoken only after tempoAnnounced.
     */
    private void setTempo(int tempo) {
        Logger.d("playerController", "setTempo(" + tempo + ")");
        if (tempo < platform.preferences().minTempo()) {
            platform.say("Достигнута минимальная скорость", "");
            return;
        }

        if (tempo > platform.preferences().maxTempo()) {
            platform.say("Достигнута максимальная скорость", "");
            return;
        }


        this.listeningTempo.set(this.book.id, tempo);
        try {
            mp.setTempo(tempo);
        } catch (Exception e) {

        }
        playerView.setTempoLabel("Скорость: " + (mp.getTempo() + 100) + "%");
        if (tempoAnnounced)
            platform.say(
                    tempo != 0 ? "Скорость " + (mp.getTempo() > 0 ? "плюс " : "минус ") + Math.abs(tempo) + " процентов" : "Нормальная скорость", ""
            );
    }

    /**
     * These step the tempo by 10 in either direction; they do nothing without a player or tempo
     * support.
     */
    public void decTempo() {
        if (mp == null) return;
        if (!mp.setTempoSupported()) return;
        Logger.d("playerController", "incTempo");
        setTempo(mp.getTempo() - 10);
    }

    public void incTempo() {
        if (mp == null) return;
        if (!mp.setTempoSupported()) return;
        Logger.d("playerController", "incTempo");
        setTempo(mp.getTempo() + 10);
    }

    /**
     * Toggles between normal tempo (0) and the preferred tempo from preferences.
     */
    public void prefferedTempoClick() {
        if (mp == null) return;
        if (!mp.setTempoSupported()) return;
        setTempo(mp.getTempo() != 0 ? 0 : platform.preferences().prefferedTempo());
    }

    /**
     * A bookmark at exactly the same position is refused; otherwise the position is added to the
     * book's list.
     */
    public void addBookmark() {
        Vector<Integer> vector = this.userBookmarks.get(book.id);
        int currentPosition = mp.getCurrentPosition();
        if (vector.contains(currentPosition)) {
            platform.say("Выбранная позиция уже содержит закладку", "");
            return;
        } else {
            this.userBookmarks.set(book.id, currentPosition);
            platform.say("Закладка добавлена", "");
        }
    }

    /**
     * Lists the book's bookmarks, formatted with pos2str, in a dialog; picking one plays from that
     * position.
     */
    public void openBookmark() {
        Vector<Integer> positions = this.userBookmarks.get(book.id);
        if (positions.size() == 0) {
            platform.say("Книга не содержит закладок", "");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder((MainActivity) platform.getRootWindow());
            CharSequence[] values = new CharSequence[positions.size()];
            for (int i = 0; i < positions.size(); i++)
                values[i] = timeUtils.pos2str(positions.get(i));
            builder.setTitle("Выберите закладку")
                    .setItems(values,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    playerController.this.getPlayer().playposition(positions.get(which));
                                }
                            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Only live playback is paused, and the flag records that the call caused it.
     */
    public void onCallStart() {
        if (mp.isPlaying()) {
            onCallPause = true;
            pause();
        }
    }

    public void onCallFinish() {
        if (onCallPause && mp.isPaused()) {
            onCallPause = false;
            unpause();
        }
    }

    @Override
    public void onBookInfoComplete(doBookInfo info) {
        Logger.d("onBookInfoComplete", (info != null) ? "OK" : "ERROR");
        if (info == null) {
            playerView.connectionError();
            return;
        }
        if (!this.addToDownloadQueue)
            return;
        this.addToDownloadQueue = false;
        switch (platform.getDownloader().add(info)) {
            case ALREADY_IN_QUEUE:
                platform.say("Книга уже находится в очереди на "
                        + (platform.isSelfSpeak() ? "запись" : "загрузку")
                        , "");
                break;
            case STARTED:
                platform.say("Начата " + (platform.isSelfSpeak() ? "запись" : "загрузка") +
                        " книги", "");
                break;
            case QUEUED: {
                platform.say("Книга добавлена в очередь на "
                                + (platform.isSelfSpeak() ? "запись" : "загрузку")
                        , "");
                break;
            }
            case DOWNLOADED:
                platform.say("Книга "
                        + (platform.isSelfSpeak() ? "записана" : "загружена")
                        , "");
                break;
        }
    }


    /**
     * These getters return false or 0 when no player is attached instead of calling mp.
     */
    public boolean isPlaying() {
        return mp != null && mp.isPlaying();
    }

    public int getTempo() {
        return mp != null ? mp.getTempo() : 0;
    }

    public boolean isExperimentalModuleUsing() {
        return mp != null && mp.isExperimentalModuleUsing();
    }

    public boolean isDownloaded() {
        return mp != null && mp.isDownloaded();
    }

    /**
     * Checked in order: 1 playing, 2 pause menu open, 3 end of book announced, 0 otherwise.
     */
    public int getPlaybackMode() {
        return isPlaying() ? 1 : (isPaused() ? 2 : ((bookEndAnnounced) ? 3 : 0));
    }

    public doBookInfo currentBook() {
        return this.book;
    }

    @Override
    public void onItemClick(int position, long id) {

    }

    /**
     * With no download state, book info is requested with the queue flag set, and
     * onBookInfoComplete then adds the book. Otherwise the current state is spoken.
     */
    public void startBookDownload() {
        Logger.d("PlayerController", "Check download state");
        DownloadState downloadState =
                platform.getDownloader().getState(book.id);

        if (downloadState == null) {
            Logger.d("PlayerController", "start download");
            addToDownloadQueue = true;
            library.getBookInfo(this, book.id);
        } else {
            Logger.d("CategoriesController", "say state");
            switch (downloadState.state) {
                case PROGRESS: {
                    platform.say(
                            "Выполняется запись (" + downloadState.progress_percente + "%)",
                            ""
                    );
                    break;
                }
                case QUEUE: {
                    platform.say("Книга находится в очереди на запись", "");
                    break;
                }
                case COMPLETE: {
                    platform.say("Книга уже записана", "");

                }
            }
        }
    }

    /**
     * Must run before any method that uses mp. It registers this controller for progress and state
     * callbacks and applies the seek mode, relative duration and next/previous-as-rewind
     * preference.
     */
    public void setPlayer(playerControlInterface mp) {
        this.mp = mp;
        this.mp.setProgressListener(this);
        this.mp.setSeekMode(platform.getSeekMode());
        this.mp.setRelativeDuration(platform.relativeDuration());
        this.mp.setPreviousNextToRewindMode(platform.preferences().getBoolean("prefNextPreviousToRewind", false));
        this.mp.setPlayerController(this);
    }

    /**
     * Works like onCallStart and onCallFinish: only audio this method paused is resumed when focus
     * comes back.
     */
    public void audioFocusTransient() {
        boolean wasPlaying = isPlaying();
        if (wasPlaying) {
            pause();
            pauseOnAudioFocusLoss = true;
        }
    }

    public void audioFocusGain() {
        if (pauseOnAudioFocusLoss) {
            pauseOnAudioFocusLoss = false;
            unpause();
        }
    }

    public UserBookmarksInterface getUserBookmarks() {
        return playerView.getUserBookmarks();
    }

    @Override
    public void onStateChanged(PlayerInterface player, PlaybackState.State state) {
        Logger.d("playerController", "onStateChanged(..., " + state + ")");
        playerView.playbackStateChanged(state);
    }

    /**
     * Toggles shelf membership; the completion handlers announce the result and update the view.
     */
    public void bookshelfClick() {
        if (library.isIssued(book.id)) {
            library.returnContent(this, book.id);
        } else {
            library.issueContent(this, book.id);
        }
    }

    /**
     * When no download is tracked, an issued book is queued through a book-info request. An
     * unissued book is issued with autostart set, so onIssueContentComplete starts the download.
     * When a download is tracked, it is removed.
     */
    public void downloadClick() {
        if (platform.getDownloader().getState(book.id) == null) {
            if (library.isIssued(book.id)) {
                Logger.d("PlayerController", "start download");
                addToDownloadQueue = true;
                library.getBookInfo(this, book.id);
            } else {
                playerView.setAutostartDownloadBook(book);
                library.issueContent(this, book.id);
            }
        } else {
            platform.getDownloader().remove(book.id);
        }
    }

    public int getFilesCount() {
        return mp.filesCount();
    }

    // Непрерывная перемотка
    // Позиция начала перемотки
    int rewindStartPos;
    /**
     * Index of the current step in rewind_steps; the target is always rewindStartPos plus or minus
     * that step's pos.
     */
    int rewindStepNumber;
    /**
     * +1 forward, -1 backward; multiplies each step offset.
     */
    int rewindDirection;

    private void repeatSeekDebug(String debug_message) {
        Logger.d("repeatSeekDebug",
                debug_message +
                        " --> start position: " + rewindStartPos +
                        ", current step: " + rewindStepNumber +
                        ", direction: " + ((rewindDirection > 0) ? "forward" : "backward") +
                        ", player position: " + mp.getCurrentPosition()
        );
    }

    public boolean repeatSeek(int direction) {
        return repeatSeek(direction, false, false);
    }

    /**
     * Starts a rewind from the current position with step 0. Example: position 100000, backward,
     * first step 5000 gives a seek to 95000 without playing. Playback is paused first. The label
     * is spoken with the "rewind" tag, so each message's completion calls processRewindTick for
     * the next step. Returns false when it stopped a running rewind or hit a book boundary.
     */
    public boolean repeatSeek(int direction,
                              boolean withSelfSupport,
                              boolean autoAlive) {
        Logger.d("playerController", "repeatSeek(" + direction + ")");

        // Повторный запуск во время непрерывной перемотки только останавливает её
        if (repeatSeekWithSelfSupport) {
            repeatSeekWithSelfSupport = false;
            return false;
        }

        this.repeatSeekWithSelfSupport = withSelfSupport;
        this.repeatSeekWithSelfSupportAutoAlive = autoAlive;
        this.rewindDirection = direction;

        rewindStepNumber = 0;
        rewindStep rewindStep = rewind_steps.get(0);
        rewindStartPos = mp.getCurrentPosition();

        repeatSeekDebug("repeatSeek(" + direction + ") start");


        // Если книга проигрывается, требуется остановить воспроизведение
        mp.pause();

        if (rewindBound(rewindStep)) return false;

        // Переход
        mp.seek(rewindStartPos + (rewindDirection * rewindStep.pos), false);

        // Обновление прогресса
        playerView.updatePlaybackProgress(mp.currentFileId(),
                mp.filesCount(),
                rewindStartPos + (rewindDirection * rewindStep.pos),
                mp.getDuration(),
                false);

        platform.say("Перемотка " + ((direction < 0) ? "назад" : "вперёд") +
                " на " + rewindStep.label, "rewind", true, false);

        repeatSeekDebug("repeatSeek(" + direction + ") finish");
        return true;
    }

    public boolean longHoldTick() {
        return processRewindTick(false, 0);
    }

    /**
     * Ends the rewind when the call is not a timer tick, no long press is seen, the button is up
     * (self-speak counts as up), and self-support is off or neither alive flag is set. Ending
     * seeks to the last target and plays.
     */
    public boolean processRewindTick(boolean tick, int steps_count) {
        repeatSeekDebug("processRewindTick(" + tick + "," + steps_count + ") start");

        // Перемотка завершается, если кнопка отпущена и непрерывная перемотка не поддерживается
        if (!tick &&
                !playerView.longPressDetected() &&
                (platform.isSelfSpeak() ||
                        !playerView.buttonIsPressed()) &&
                (!repeatSeekWithSelfSupport ||
                        (!repeatSeekWithSelfSupportIsAlive && !repeatSeekWithSelfSupportAutoAlive))
        ) {
            repeatSeekWithSelfSupport = false;

            Logger.d("PlayerController", "processRewindTick finish");

            rewindStep rewindStep = rewind_steps.get(rewindStepNumber);
            mp.seek(rewindStartPos + rewindDirection * rewindStep.pos, true);
            playerView.setSubtitle("Прослушивание");
            playerView.setPlayButtonLabel("Пауза");
            bookEndAnnounced = false;
        } else {
            // Continuing moves steps_count steps, where 0 means 1; a negative index cancels back
            // to the start point. Example: index 3 targets rewindStartPos ±
            // rewind_steps.get(3).pos. The spoken label carries the "rewind" tag to keep the chain
            // going.
            Logger.d("PlayerController", "processRewindTick continue");
            repeatSeekWithSelfSupportIsAlive = false;
            if (steps_count == 0)
                steps_count = 1;
            if ((rewindStepNumber += steps_count) < 0) {
                cancelRewind();
                return false;
            }
            rewindStep rewindStep = rewind_steps.get(rewindStepNumber);

            if (this.rewindBound(rewindStep)) {
                Logger.d("PlayerController", "processRewindTick rewindBound");
                return false;
            }

            mp.seek(rewindStartPos + (rewindDirection * rewindStep.pos), false);

            playerView.updatePlaybackProgress(mp.currentFileId(),
                    mp.filesCount(),
                    rewindStartPos + (rewindDirection * rewindStep.pos),
                    mp.getDuration(),
                    false);

            platform.say(rewindStep.label, "rewind",true, false);
        }
        repeatSeekDebug("processRewindTick(" + tick + "," + steps_count + ") finish");
        return true;
    }

    /**
     * Returns to the point the rewind began at and restores the listening labels.
     */
    public void cancelRewind() {
        Logger.d("PlayerController", "cancelRewind();");
        mp.seek(rewindStartPos);
        bookEndAnnounced = false;
        playerView.setSubtitle("Прослушивание");
        playerView.setPlayButtonLabel("Пауза");
    }

    /**
     * Each press changes the tempo by 10.
     */
    @Override
    public void increaseSpeedPress() {
        if (getPlayer().setTempoSupported())
            changeTempo(1);
    }

    @Override
    public void decreaseSpeedPress() {
        if (getPlayer().setTempoSupported())
            changeTempo(-1);
    }

    /**
     * Unlike setTempo, this clamps to the min/max instead of refusing. A non-zero tempo is saved
     * for the book and 0 removes the entry. Playback is toggled off while the new tempo is spoken,
     * and the "playpause" tag toggles it back on. Example: tempo 0, change +1 gives 10.
     */
    void changeTempo(int change) {
        Logger.d("playerController", "changeTempo("+change+") current tempo: "+this.getPlayer().getTempo());
        int tempo = getPlayer().getTempo() + change * 10;
        if (tempo < platform.preferences().minTempo())
            tempo = platform.preferences().minTempo();
        if (tempo > platform.preferences().maxTempo())
            tempo = platform.preferences().maxTempo();
        try {
            getPlayer().setTempo(tempo);
        } catch (Exception e) {

        }
        if (getPlayer().getTempo() != 0)
            this.listeningTempo.set(this.book.id, getPlayer().getTempo());
        else
            this.listeningTempo.unset(this.book.id);
        getPlayer().playpause();
        platform.say(PauseMenu.tempoStr(tempo), "playpause");
    }

    /**
     * Pushes the current progress to the view even when the screen is off, unlike
     * onPlayerProgress.
     */
    public void forceUpdatePlaybackProcess() {
        if (mp == null) return;
        playerView.updatePlaybackProgress(mp.currentFileId(),
                mp.filesCount(),
                mp.getCurrentPosition(),
                mp.getDuration(),
                false);
    }
}
