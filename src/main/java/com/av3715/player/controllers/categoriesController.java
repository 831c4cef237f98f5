/*
 * Drives a swipe- and speech-controlled menu browser for an audio book library. Each list from the
 * library, the search input or the local offline menu goes through onTaskComplete, which stores it
 * as the current response, adds local entries to some lists and passes it to the view; navigate
 * then reads the item under the cursor aloud. Gestures and clicks move a cursor kept per list id
 * and, on selection, dispatch by item id prefix to the search input ('?'), the settings provider
 * ('>'), the bookmarks provider ('#'), the library or the player. Book lists also issue books and
 * queue downloads, and addToDownloadQueue and startDownloadAfterIssue carry that intent across the
 * asynchronous library callbacks. setSettingsProvider and setBookmarksProvider must be called
 * before any '>' or '#' item or wifi list is used.
 */
package com.av3715.player.controllers;

import com.av3715.player.bookplayer.Logger;
import com.av3715.player.interfaces.UserBookmarksInterface;
import com.av3715.player.interfaces.bookInfoCompleteListener;
import com.av3715.player.interfaces.categoriesViewInterface;
import com.av3715.player.interfaces.issueContentCompleteListener;
import com.av3715.player.interfaces.platformInterface;
import com.av3715.player.interfaces.returnContentCompleteListener;
import com.av3715.player.interfaces.taskCompleteListener;
import com.av3715.player.libraryClass;
import com.av3715.player.settings.SettingsProvider;
import com.av3715.player.settings.TextInput;
import com.av3715.player.storage.BookDownloader;
import com.av3715.player.storage.BookState;
import com.av3715.player.storage.DownloadState;
import com.av3715.player.storage.Downloader;
import com.av3715.player.structures.QUESTION;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.structures.doResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class categoriesController implements userInterfaceBaseController, taskCompleteListener, bookInfoCompleteListener, issueContentCompleteListener, returnContentCompleteListener {

    /**
     * The list currently shown. It is null until the first answer arrives, and while it is null
     * most gestures load the default list instead.
     */
    private doResponse response = null;
    /**
     * Cursor per list id, so going back to a list resumes at its last item. A missing key means
     * position 0.
     */
    private HashMap<String, Integer> stored_positions = new HashMap<>();
    /**
     * Id of the last item chosen in each list, keyed by list id. It is written on each selection
     * and never read in this class.
     */
    private HashMap<String, String> history = new HashMap<>();
    /**
     * True until the first ordinary list has been announced with the greeting. navigate clears it.
     */
    boolean firstSpeek = true;
    /**
     * Query sent again when an utterance tagged "voicesearchrequest" finishes. search,
     * voiceSearchResult and '^' search items set it.
     */
    private String voicesearchrequest = "";
    SettingsProvider settingsProvider = null;
    /**
     * Signed jump for long-swipe rewinds. repeatSeek sets it to +10 or -10.
     */
    int rewindStepLength = 0;
    /**
     * Id of the generated list of bookmarked books. It is empty until the bookmarks item has been
     * chosen, and it is used both to recognise that list and to request it again.
     */
    String bookmarksRequestId = "";
    BookmarksMenuController bookmarksProvider = null;
    /**
     * Set just before getBookInfo when the answer should be queued for download rather than
     * played. onBookInfoComplete reads it and clears it.
     */
    private boolean addToDownloadQueue = false;
    String previosSearch = "";
    /**
     * Book of the latest issue request. Its new state is reported once the issue succeeds.
     */
    String issuedBook = null;
    /**
     * Book to download once the pending issue succeeds. Null means a plain issue with only a
     * spoken confirmation.
     */
    String startDownloadAfterIssue = null;

    categoriesViewInterface view;
    platformInterface platform;
    libraryClass library;
    TextInput searchTextInput = null;
    UserBookmarksInterface ub = null;

    public categoriesController(categoriesViewInterface view, platformInterface platform, libraryClass library, UserBookmarksInterface ub) {
        this.view = view;
        this.platform = platform;
        this.library = library;
        // Its "?" argument matches the '?' prefix that itemSelected and backStep route to this
        // input.
        searchTextInput = new TextInput(this.platform, "Поиск по библиотеке.\nВведите текст", TextInput.Mode.RUSNUMERIC, "?");
        this.ub = ub;
    }

    /**
     * In self-speaking mode the upward swipe goes back. Otherwise the back key does it through
     * backPress.
     */
    @Override
    public void bottom2top() {
        if (platform.isSelfSpeak()) {
            backStep();
        }
    }

    /**
     * Moves the cursor one item forward. navigate wraps from the last item to the first.
     */
    @Override
    public void left2right() {
        if (platform.isSelfSpeak()) {
            navigate(1);
        }
    }

    /**
     * Moves the cursor one item back. navigate wraps from the first item to the last.
     */
    @Override
    public void right2left() {
        if (platform.isSelfSpeak()) {
            navigate(-1);
        }
    }

    /**
     * Opens the item under the cursor, or loads the default list when nothing has been loaded yet.
     */
    @Override
    public void top2bottom() {
        if (response == null) {
            openDefault();
        } else {
            if (response.items.size() == 0) {
                platform.say("Пустой список", "");
            } else {
                itemSelected(stored_positions.containsKey(response.id) ? stored_positions.get(response.id) : 0);
            }
        }
    }

    /**
     * A long swipe with no extra clicks starts a ten-item forward rewind.
     */
    @Override
    public void left2right_long(int dbl_clicks) {
        if (dbl_clicks == 0) {
            repeatSeek(1);
        }
    }

    /**
     * Same as the forward case, but the rewind runs backward.
     */
    @Override
    public void right2left_long(int dbl_clicks) {
        if (dbl_clicks == 0) {
            repeatSeek(-1);
        }
    }

    /**
     * Acts on the cursor item by its kind. The search item runs the search input, and '>' settings
     * items get their long-press action. In a book list, with no extra clicks, a book already
     * issued is queued for download (or its download state is spoken), while any other book is
     * issued.
     */
    @Override
    public void top2bottom_long(int dbl_clicks) {
        // Falls back to 0 when the list has no stored cursor or no list is loaded.
        int pos = response != null && stored_positions.containsKey(response.id) ? stored_positions.get(response.id) : 0;

        if (response != null && response.items.size() > 0 && response.items.get(pos).id.equals("search")) {
            // The search input's answer is handled exactly like a library list.
            onTaskComplete(searchTextInput.get("search"));
        } else if ( response != null && response.items.size() > 0 && response.items.get(pos).id.length() > 1 && response.items.get(pos).id.charAt(0) == '>' ) {
            settingsProvider.longPress(response.items.get(pos).id.substring(1));
        } else if (response != null && response.isbooks && response.items.size() != 0 && dbl_clicks == 0) {
            if ( library.isIssued(response.items.get(stored_positions.get(response.id)).id) ) {
                Logger.d("CategoriesController", "Check download state");
                // A null state means the downloader has no record of the book. Book info is
                // fetched first with addToDownloadQueue set, and onBookInfoComplete then queues
                // it.
                DownloadState state = Downloader.getInstance(platform).getState(response.items.get(stored_positions.get(response.id)).id);
                if ( state == null ) {
                    Logger.d("CategoriesController", "start download");
                    addToDownloadQueue = true;
                    library.getBookInfo(this, response.items.get(stored_positions.get(response.id)).id);
                } else {
                    Logger.d("CategoriesController", "say state");
                    switch ( state.state ) {
                        case PROGRESS:
                            platform.say("Выполняется запись (" + state.progress_percente + "%)", "");
                        break;
                        case QUEUE:
                            platform.say("Книга находится в очереди на запись", "");
                        break;
                        case COMPLETE:
                            platform.say("Книга уже записана", "");
                        break;
                    }
                }
            } else {
                issueContent(response.items.get(stored_positions.get(response.id)).id);
            }
        }
    }

    /**
     * The answer arrives in onIssueContentComplete, which uses issuedBook to report the new state.
     */
    public void issueContent(String BookId) {
        this.issuedBook = BookId;
        library.issueContent(this, BookId);
    }

    /**
     * The answer arrives in onReturnContentComplete.
     */
    public void returnContent(String BookId) {
        library.returnContent(this, BookId);
    }

    /**
     * Without self-speaking mode the back key always goes back. With it, the back key goes back
     * only when doNotBlockHome allows it.
     */
    @Override
    public void backPress() {
        if ( !platform.isSelfSpeak()  || platform.doNotBlockHome() )
            backStep();
    }

    /**
     * Clears any pending download intent, so a later book info answer plays the book instead of
     * queuing it.
     */
    public void openDefault() {
        addToDownloadQueue = false;
        library.getDefault(this);
    }

    public void openSettings() {
        settingsProvider.get("root");
    }

    /**
     * Central sink for every list answer. It installs the list, decorates the root, private-place
     * and issued lists, then shows the list and speaks its current item.
     */
    @Override
    public void onTaskComplete(doResponse response) {
        Logger.d("categoriesController", "onTaskComlete: " + (response != null ? response.id : "null") );
        this.response = response;
        if ( this.response == null ) {
            // A failed request (null answer) becomes the local offline menu labelled as a
            // connection error, so downloaded books stay reachable.
            this.response = new doResponse("default", "Ошибка подключения" + (library.incorrectCredentials ? " (неверные учётные данные)" : ""), buildOfflineMenu(), false, false);
            view.connectionError();
        }
        // An answer whose id is "?" is treated as a request to reload the default list.
        if (this.response.id.equals("?")) {
            openDefault();
        } else {
            Logger.d("categoriesController", "onTaskComlete: " + (this.response != null ? this.response.id : "null") );
            // The bookmarked-books list comes back under a library label and is renamed here.
            if ( bookmarksRequestId.length() > 0 && this.response.id.equals(bookmarksRequestId) )
                this.response.label = "Книги с закладками";
            if ( this.response.id.equals("THIS.private_place") ) {
                // Index 0 puts the bookmarks entry first in that list.
                this.response.items.insertElementAt(new QUESTION("bookmarks", "Закладки"), 0);
            }
            if ( this.response.id.equals("root") ) {
                platform.rootEnter();

                doBookInfo currentBookInfo = platform.getCurrentBook();
                if (currentBookInfo != null) {
                    // The resume entry for the book in the player goes first in the root list.
                    // Optional system, settings and offline entries are appended at the end.
                    this.response.items.insertElementAt(new QUESTION("currentBook", currentBookInfo.title + " (продолжить прослушивание)"), 0);
                }
                if ( platform.systemInfoInRoot() ) {
                    this.response.items.add(new QUESTION("sysinfo", "Системная информация"));
                }
                if ( platform.settingsInRoot() ) {
                    this.response.items.add(new QUESTION(">root", "Настройки"));
                }
                if ( platform.isOfflineModeDefault() ) {
                    this.response.items.add(new QUESTION("disconnect", "Перейти в Offline-режим"));
                }
                platform.checkForNewVersion();
            }
            if ( this.response.id.equals("issued") && this.response.items.size() > 0 ) {
                // Has the downloader check the files of the books listed on the shelf.
                Downloader.getInstance(platform).verifyFiles(this.response.items);
            }
            // The view gets the stored cursor, or 0. updateUI then announces the current item
            // together with the list label.
            view.update(this.response, stored_positions.containsKey(this.response.id) ? stored_positions.get(this.response.id) : 0);
            updateUI();
        }
    }

    /**
     * Plain navigation, spoken without the "rewind" tag.
     */
    private void navigate(int n) {
        navigate(n, false);
    }

    /**
     * Moves the cursor by n with wraparound and announces the item. For example, with 5 items at
     * position 4, n=1 gives 5, which wraps to 0; at 0, n=-1 gives -1, which becomes 4. With n=0
     * the current item is re-read with the list label. silent_navigation tags the speech "rewind"
     * so the rewind loop can continue.
     */
    private void navigate(int n, boolean silent_navigation) {
        if ( response != null )
            Logger.d("categoriesController", String.format("navigate(%1$d %2$s)",  n, response.id) );
        if ( response == null ) {
            // With no list loaded, only a real move loads the default list. A refresh with n=0
            // does nothing.
            if ( n != 0 ) {
                openDefault();
            }
            return;
        }
        int position;
        if ( stored_positions.containsKey(response.id) ) {
            position = stored_positions.get(response.id) + n;
        } else {
            // The first visit to a list starts at 0, whatever n is.
            position = 0;
        }
        if ( position < 0 )
            position = response.items.size()-1;
        if ( position >= response.items.size() )
            position = 0;
        stored_positions.put(response.id, position);

        // The list label is always shown, but it is spoken only when n is 0.
        String response_read = response.label + ".\r\n";

        String text_from_item = "Пустой список";
        String bookDetails = "";
        if ( response.items.size() > 0 && response.isbooks ) {
            bookDetails = getBookDetails(response.items.get(position).id);
        }
        if ( response.items.size() > 0 && response.id.equals(">wifi") ) {
            // Wifi item ids carry the network name after the first colon, and its status is
            // appended to the label.
            String ssid = response.items.get(position).id.substring(response.items.get(position).id.indexOf(":")+1);
            String network_status = settingsProvider.getWifiNetworkStatus(ssid);
            if ( network_status.length() > 0 )
                bookDetails = " (" + network_status + ")";
        }
        if ( response.items.size() > 0 )
            text_from_item = response.items.get(position).label + bookDetails;
        if ( response.items.size() > 0 && !response.disablenumbering ) {
            // Appends the 1-based position and the count. For example, position 2 of 7 items reads
            // as item 3 of 7.
            text_from_item += String.format("\r\nПункт %1$d из %2$d.", position + 1, response.items.size());
        }

        view.setText(response_read + text_from_item);
        // An item whose id contains "synth:" switches the speech engine when focused instead of
        // being spoken. The engine name follows the colon, the old engine is shut down, and a
        // sample phrase is set to be spoken once the new one starts.
        if ( response.items.size() > 0 && response.items.get(position).id.contains("synth:") ) {
            String tts_engine = response.items.get(position).id.substring(response.items.get(position).id.indexOf(':')+1);
            Logger.d("categoriesController", "change tts to " + tts_engine);
            platform.ttsShutdown();
            platform.setTtsOnInitSay("Пример работы синтезатора "+response.items.get(position).label);
            platform.setSettingsTTS(tts_engine);
            platform.selectTts(tts_engine);
        } else if ( response.items.size() > 0 && response.items.get(position).id.contains("color:") ) {
            String colorString = response.items.get(position).id.substring(response.items.get(position).id.indexOf(":")+1);
            if ( response.items.get(position).id.contains("bgcolor:") )
                view.setBackgroundColor(platform.parseColor(colorString));
            else
                view.setTextColor(platform.parseColor(colorString));
        } else {
            // The greeting is prepended only on the first announcement of a list that is neither a
            // settings list nor the connection-error list.
            platform.say((firstSpeek && response.id.charAt(0) != '>' && !response.label.equals("Ошибка подключения") ? "Добро пожаловать в библиотеку А Вэ 37 15.\r\n" : "") + (n == 0 ? response_read : "") + text_from_item, silent_navigation ? "rewind" : "", false, true);
        }
        // Settings lists and the error list leave firstSpeek true, so the greeting waits for the
        // first real library list.
        if (firstSpeek && response.id.charAt(0) != '>' && !response.label.equals("Ошибка подключения")) {
            // create the downloader once the first list has been announced
            Downloader.getInstance(platform);
            firstSpeek = false;
        }
    }

    /**
     * Opens item n of the current list by dispatching on its id. An out-of-range n falls back to
     * the first item, and an empty list only speaks the empty-list message.
     */
    private void itemSelected(int n) {
        Logger.d("categoiresController", response != null ? String.format("itemSelected%1$d (%2$s)",  n, response.id) : " response is null");
        if ( response == null )
            return;
        if (response.items.size() == 0) {
            platform.say("Пустой список", "");
        } else {
            if ( n < 0 || n >= response.items.size() )
                n = 0;
            history.put(response.id, response.items.get(n).id);
            if (response.items.get(n).id.equals("currentBook")) {
                doBookInfo currentBookInfo = platform.getCurrentBook();
                // Marks the item in the view and then resumes the book the player holds, if there
                // is one.
                view.setLastSelectedItem(n);
                if (currentBookInfo != null) {
                    platform.playBook(currentBookInfo);
                }
            } else {
                if (response.items.get(n).id.equals("default")) {
                    // "default" forces online mode and then carries on below. As an ordinary
                    // non-book item, it is finally sent to the library relative to the current
                    // list.
                    platform.forceOnline(true);
                }
                if (response.items.get(n).id.equals("disconnect")) {
                    // "disconnect" forces offline mode and rebuilds the local menu without asking
                    // the library.
                    platform.forceOnline(false);
                    openOffline();
                } else {
                    // Storing the cursor before dispatch makes back and refresh return to this
                    // item.
                    stored_positions.put(response.id, n);
                    if ( response.items.get(n).id.equals("bookmarks") ) {
                        Vector<String> bookmarks;
                        // Offline, only downloaded books that have bookmarks are listed. Online,
                        // every bookmarked book is listed.
                        if ( platform.offlineMode() ) {
                            bookmarks = getDownloadedBooksWithBookmarks();
                        } else {
                            bookmarks = ub.getBookmarkedBooks();
                        }
                        if ( bookmarks.size() > 0 ) {
                            String bookmarksIdentifiers = "";
                            for ( String bookId: bookmarks ) {
                                // Joins the ids with ';'. For example, books A and B give "A;B"
                                // and the request id "LIBRARY.booksByIds(A;B)", which
                                // onTaskComplete later recognises.
                                bookmarksIdentifiers = bookmarksIdentifiers + (bookmarksIdentifiers.length() > 0 ? ";" : "") + bookId;
                            }
                            bookmarksRequestId = "LIBRARY.booksByIds(" + bookmarksIdentifiers + ")";
                            library.getUsersResponses(this, "root", "REF:" + bookmarksRequestId);
                        } else {
                            platform.say("Нет закладок", "");
                        }
                        return;
                    }
                    if (response.items.get(n).id.equals("sysinfo")) {
                        platform.say(settingsProvider.sysinfo(), "");
                    } else {
                        if (response.items.get(n).id.equals("search")) {
                            // The preference picks which kind of search a normal selection opens.
                            // onLongClick opens the other kind.
                            if ( platform.preferences().getBoolean("prefTextSearchPreffered", false) ) {
                                view.searchPrompt(previosSearch);
                            } else {
                                VoiceSearch();
                            }
                        } else {
                            if (response.items.get(n).id.equals("downloaded") || response.items.get(n).id.equals("downloaded_bookmarks") ) {
                                downloaded_response(response.items.get(n).id.equals("downloaded_bookmarks"));
                            } else {
                                Logger.d("", response.items.get(n).id);
                                // With a '^', the text between the first '|' and the '^' is sent
                                // as the query, with tildes turned into spaces; for example,
                                // "?x|war~and~peace^" searches "war and peace". Without a '^', the
                                // rest of the id drives the search input, and a null answer
                                // returns to the default list.
                                if ( response.items.get(n).id.length() > 1 && response.items.get(n).id.charAt(0) == '?' ) {
                                    if ( response.items.get(n).id.indexOf("^") > 0 ) {
                                        previosSearch = response.items.get(n).id.substring(response.items.get(n).id.indexOf("|")+1, response.items.get(n).id.indexOf("^")).replace("~"," ");
                                        voicesearchrequest = previosSearch;
                                        library.getUsersResponses(this, "searchrequest", voicesearchrequest);
                                        return;
                                    } else {
                                        doResponse inputResponse = searchTextInput.get(response.items.get(n).id.substring(1));
                                        if (inputResponse == null) {
                                            openDefault();
                                        } else {
                                            onTaskComplete(inputResponse);
                                        }
                                        return;
                                    }
                                }
                                // A false result from settingsProvider.get means there is no such
                                // page, so the default list opens.
                                if ( response.items.get(n).id.length() > 1 && response.items.get(n).id.charAt(0) == '>' ) {
                                    if ( !settingsProvider.get(response.items.get(n).id.substring(1)) ) {
                                        openDefault();
                                    }
                                    return;
                                }
                                // '#' entries belong to the bookmarks provider. When it declines,
                                // the bookmarked-books list is requested again.
                                if ( response.items.get(n).id.length() > 1 && response.items.get(n).id.charAt(0) == '#' ) {
                                    if ( !bookmarksProvider.get(response.items.get(n).id.substring(1)) ) {
                                        library.getUsersResponses(this, "root", "REF:" + bookmarksRequestId);
                                    }
                                    return;
                                }
                                if (response.isbooks) {
                                    // In the bookmarked-books list, choosing a book opens its
                                    // bookmarks instead of playing it.
                                    if ( bookmarksRequestId.length() > 0 && response.id.equals(bookmarksRequestId) ) {
                                        bookmarksProvider.open(response.items.get(n).id, response.items.get(n).label);
                                    } else {
                                        // A downloaded copy's cached info is used directly, and
                                        // otherwise the info is fetched. Either way
                                        // onBookInfoComplete receives it and plays it, or queues
                                        // it if addToDownloadQueue is set.
                                        doBookInfo book = Downloader.getInstance(platform).isDownloaded(response.items.get(n).id);
                                        view.setLastSelectedItem(n);
                                        if ( book == null ) {
                                            Logger.d("categoriesController", "request book info");
                                            library.getBookInfo(this, response.items.get(n).id);
                                        } else {
                                            Logger.d("categoriesController", "using downloaded book cache");
                                            onBookInfoComplete(book);
                                        }
                                    }
                                } else {
                                    Logger.d("itemSelected", response.items.get(n).id);
                                    // Any other item is resolved by the library relative to the
                                    // current list id.
                                    library.getUsersResponses(this, response.id, response.items.get(n).id);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the library for the shelf list by reference from the root.
     */
    public void openIssued() {
        Logger.d("categoriesConroller", "openIssued");
        library.getUsersResponses(this,"root","REF:issued");
    }

    /**
     * Stops ongoing speech first. Search is refused only when the platform voice module is
     * unavailable and the audio-input preference is off.
     */
    public void VoiceSearch() {
        if ( platform.ttsIsSpeaking() ) {
            Logger.v("tts", "force stop before voice search");
            platform.ttsStop();
        }
        if ( !platform.isVoiceSearchAccessible() && !platform.preferences().getBoolean("prefVoiceSearchAudioInput", false)) {
            platform.say("Модуль голосового поиска недоступен", "");
            return;
        }
        platform.preVoiceSearch();
        platform.viewVoiceSearch();
    }

    /**
     * With say true, it only speaks a marker tagged "rewind". When that speech ends,
     * onUtteranceComplete calls back with say false while the press is still held, which jumps by
     * rewindStepLength, clamped to the list ends, and announces the result with the same tag, so
     * the loop runs as long as the press lasts. For example, with 25 items at position 20 and step
     * +10, the target 30 is clamped to 24, giving navigate(4).
     */
    private void rewindStep(boolean say) {
        if ( response == null || response.items.size() == 0 ) {
            platform.say("Пустой список", "");
        } else if ( response.items.size() == 1 ) {
            navigate(0);
        } else {
            int n = stored_positions.containsKey(response.id) ? stored_positions.get(response.id) : 0;

            // At either end it speaks a start-of-list or end-of-list message and does not speak
            // the tagged marker, which ends the loop.
            if ( n == 0 && rewindStepLength < 0 ) {
                platform.say("Начало списка", "");
            } else if ( n == response.items.size()-1 && rewindStepLength > 0 ) {
                platform.say("Конец списка", "");
            } else {
                if ( say )
                    platform.say("Перемотка", "rewind");
                else {
                    int newPosition = n+rewindStepLength;
                    if ( newPosition < 0 )
                        newPosition = 0;
                    if ( newPosition >= response.items.size() )
                        newPosition = response.items.size()-1;
                    navigate(newPosition-n, true);
                }
            }
        }
    }

    private void repeatSeek(int direction) {
        Logger.d("categoriesController", "repeatSeek");
        // Each rewind step moves ten items in the given direction.
        rewindStepLength = direction*10;
        rewindStep(true);
    }

    /**
     * Handles book info that was requested either for playback or for download. A null result is
     * reported as a connection error.
     */
    @Override
    public void onBookInfoComplete(doBookInfo book) {
        Logger.d("onBookInfoComplete", book != null ? "OK" : "ERROR");
        if ( book == null ) {
            view.connectionError();
        } else {
            if ( addToDownloadQueue ) {
                addToDownloadQueue = false;
                // A size of zero or less means the book cannot be downloaded, and the user is told
                // so.
                if ( BookDownloader.getBookSize(book) <= 0 ) {
                    platform.say((platform.isSelfSpeak() ? "Запись" : "Загрузка") + " данной книги невозможна", "");
                } else {
                    Downloader downloader = Downloader.getInstance(platform);
                    Downloader.AddResult result = downloader.add(book);
                    switch (result) {
                        case ALREADY_IN_QUEUE:
                            platform.say("Книга уже находится в очереди на " + (platform.isSelfSpeak() ? "запись" : "загрузку"), "");
                        break;
                        case DOWNLOADED:
                            platform.say("Книга " + (platform.isSelfSpeak() ? "записана" : "загружена"), "");
                        break;
                        case QUEUED:
                            platform.say("Книга добавлена в очередь на " + (platform.isSelfSpeak() ? "запись" : "загрузку"), "");
                        break;
                        case STARTED:
                            platform.say("Начата " + (platform.isSelfSpeak() ? "запись" : "загрузка") + " книги", "");
                        break;
                    }
                    // Reports the book to the platform as issued, along with the downloader's
                    // current record for it.
                    platform.bookStateChanged(book.id, new BookState(true, downloader.getState(book.id)));
                }
            } else {
                platform.playBook(book);
            }
        }
    }

    /**
     * Goes up one level according to the prefix of the current list id. At the root it only speaks
     * help, and only in self-speaking mode.
     */
    private void backStep() {
        Logger.d("categoriesController", String.format("backStep (%1$s)", response == null ? "null" :  response.id) );
        if ( response == null )
            return;
        if (response.id.equals("root")) {
            if (platform.isSelfSpeak()) {
                platform.say("Вы находитесь в приёмной.\r\nПроводя по экрану вправо или влево, выберите интересующей вас раздел и проведите вниз.", "");
            }
        } else if ( response.id.length() > 1 && response.id.charAt(0) == '?' ) {
            // Steps back inside the search input. A null answer means search has been left, so the
            // default list loads.
            doResponse inputResponse = searchTextInput.back(response.id.substring(1));
            if (inputResponse == null) {
                openDefault();
            } else {
                onTaskComplete(inputResponse);
            }
        } else if ( response.id.length() > 1 && response.id.charAt(0) == '>' ) {
            // When settings has no parent page, control returns to the offline or online root,
            // depending on whether offline mode is the default.
            if ( !settingsProvider.back(response.id.substring(1)) ) {
                if ( !platform.isOfflineModeDefault() )
                    openDefault();
                else
                    openOffline();
            }
        } else if ( response.id.length() > 1 && response.id.charAt(0) == '#' ) {
            // Leaving the top of a book's bookmarks returns to the bookmarked-books list.
            if ( !bookmarksProvider.back(response.id.substring(1)) ) {
                library.getUsersResponses(this, "root", "REF:" + bookmarksRequestId);
            }
        } else {
            // Online, the library answers "back" for its own lists. Offline, the local menu is
            // rebuilt.
            if ( !platform.offlineMode() )
                library.getUsersResponses(this, "back", "");
            else
                openOffline();
        }
    }

    /**
     * A non-null success either continues a pending download start or announces the issue. A null
     * success clears the pending download so a later issue does not start one.
     */
    @Override
    public void onIssueContentComplete(Boolean success, String content_id) {
        if ( success != null ) {
            if ( startDownloadAfterIssue != null ) {
                // startDownloadAfterIssue stays set here. startBookDownload clears it again once
                // it finds the book issued.
                startBookDownload(startDownloadAfterIssue);
            } else {
                platform.say("Книга добавлена на книжную полку", "");
                if ( issuedBook != null ) {
                    platform.bookStateChanged(issuedBook, new BookState(true, null));
                }
            }
        } else {
            startDownloadAfterIssue = null;
            platform.say("Ошибка во время добавлена книги на книжную полку", "");
        }
    }

    /**
     * A non-null success drops the local copy and reports the book as not issued. The message is
     * tagged "returnContent" so the shelf list reloads after it is spoken.
     */
    @Override
    public void onReturnContentComplete(Boolean success, String content_id) {
        if ( success != null ) {
            Downloader downloader = Downloader.getInstance(platform);
            downloader.remove(content_id);
            platform.bookStateChanged(content_id, new BookState(false, null));
            platform.say("Книга снята с книжной полки", "returnContent");
        } else {
            platform.say("Ошибка во время снятия книги с книжной полки", "");
        }
    }

    /**
     * Runs the follow-up linked to each finished utterance id. These ids are the tags passed to
     * platform.say here and elsewhere.
     */
    @Override
    public void onUtteranceComplete(final String uttId) {
        // Reloads the shelf only if it is still the list being shown.
        if ( uttId.equals("returnContent") && response.id.equals("issued") ) {
            library.getContentList(this, "issued");
        }
        if ( uttId.equals("voicesearchrequest") ) {
            library.getUsersResponses(this, "searchrequest", voicesearchrequest);
        }
        if ( uttId.equals("updateUI") ) {
            navigate(0);
        }
        if ( uttId.equals("rewind") ) {
            // The rewind loop continues only while the view still reports the long press.
            if ( view.longPressDetected() ) {
                rewindStep(false);
            }
        }
        // Ids of the form "wificonnect:" followed by a network carry the network to connect to.
        if ( uttId.indexOf("wificonnect:") == 0 ) {
            settingsProvider.wificonnect(uttId.substring(uttId.indexOf(':')+1));
        }
    }

    @Override
    public void threeTouchInRow() {

    }

    @Override
    public void increaseSpeedPress() {

    }

    @Override
    public void decreaseSpeedPress() {

    }

    @Override
    public void bottom2top_long(int dbl_clicks) {

    }

    /**
     * Id of the book under the cursor in a non-empty book list, or null in any other case.
     */
    @Override
    public String currentBookId() {
        if ( response == null || !response.isbooks || response.items.size() == 0 )
            return null;
        return response.items.get(stored_positions.get(response.id)).id;
    }

    @Override
    public void onLogOff() {

    }

    /**
     * Re-announces the current item with its list label through navigate(0). It does nothing when
     * no list is loaded.
     */
    public void updateUI() {
        if ( response == null )
            return;
        Logger.d("categoriesController", "updateUI("+response.id+":"+response.label+")");
        navigate(0);
    }

    public String currentListId() {
        if ( response == null )
            return null;
        return response.id;
    }

    /**
     * A text query is kept in previosSearch so the next text prompt starts with it.
     */
    public void search(String request) {
        previosSearch = request;
        voicesearchrequest = request;
        library.getUsersResponses(this, "searchrequest", request);
    }

    /**
     * Audio search clears both queries, so no earlier text is replayed with it.
     */
    public void searchAudio(String fileName) {
        previosSearch = "";
        voicesearchrequest = "";
        library.getUsersResponsesAudio(this, "voiceinputru", fileName);
    }

    /**
     * Unlike search, this keeps the previous text query for the prompt.
     */
    public void voiceSearchResult(String request) {
        voicesearchrequest = request;
        library.getUsersResponses(this, "searchrequest", request);
    }

    @Override
    public void onItemClick(int position, long id) {
        itemSelected(position);
    }

    /**
     * Returns -1 when no list is loaded or the list is empty. Otherwise it returns the stored
     * cursor, or 0.
     */
    @Override
    public int getPosition() {
        if ( response == null || response.items.size() == 0 )
            return -1;
        return stored_positions.containsKey(response.id) ? stored_positions.get(response.id) : 0;
    }

    /**
     * Stored without range checks. navigate wraps and itemSelected resets an out-of-range value
     * when they next use it.
     */
    @Override
    public void setPosition(int position) {
        if ( response != null )
            stored_positions.put(response.id, position);
    }

    /**
     * On the search item, outside self-speaking mode, this opens the search kind that a normal
     * selection does not. On a book, it downloads the book if issued and issues it otherwise.
     */
    public void onLongClick(int position) {
        Logger.d("categoiresController", response != null ? String.format("onLongClick(%1$d)",  position) : " response is null");
        if ( response == null )
            return;
        if ( response.items.get(position).id.equals("search") ) {
            if ( !platform.isSelfSpeak() ) {
                if ( platform.preferences().getBoolean("prefTextSearchPreffered", false) ) {
                    VoiceSearch();
                } else {
                    view.searchPrompt(previosSearch);
                }
            }
        } else {
            if ( !response.isbooks || position >= response.items.size() )
                return;
            if ( library.isIssued(response.items.get(position).id) ) {
                startBookDownload(response.items.get(position).id);
            } else {
                issueContent(response.items.get(position).id);
            }
        }
    }

    /**
     * Suffix spoken after a book's label. It is empty in the "downloaded" list and for books not
     * issued. Otherwise it is the downloader's status text, or the on-shelf marker when that text
     * is empty outside the issued list. It reads the current response, so a list must be loaded.
     */
    public String getBookDetails(String book_id) {
        if ( response.id.equals("downloaded") ) {
            return "";
        }
        if ( platform.getLibrary().isIssued(book_id) ) {
            String status = Downloader.getInstance(platform).getStateString(book_id);
            if ( status.equals("") && !response.id.equals("issued") ) {
                return " (на книжной полке)";
            } else {
                return status;
            }
        }
        return "";
    }

    /**
     * Builds the local menu from downloaded books without asking the library. The connect entry
     * comes first unless offline is the default mode, in which case it follows the system info
     * entry. The resume entry appears only when the current book is among the downloads.
     */
    public Vector<QUESTION> buildOfflineMenu() {
        Vector<QUESTION> questions = new Vector<>();
        if ( !platform.isOfflineModeDefault() )
            questions.add(new QUESTION("default", "Подключиться к библиотеке"));

        Vector<doBookInfo> downloaded_books = Downloader.getInstance(platform).getDownloadedBooks();
        doBookInfo currentBookInfo = platform.getCurrentBook();

        Vector<String> ids = new Vector<>();

        // Collects the id of every downloaded book for library.addToIssued.
        for ( int i = 0; i < downloaded_books.size(); i++ ) {
            ids.add(downloaded_books.get(i).id);
            if (currentBookInfo != null && currentBookInfo.id.equals(downloaded_books.get(i).id)) {
                questions.add(new QUESTION("currentBook", currentBookInfo.title + " (продолжить прослушивание)"));
            }
        }

        library.addToIssued(ids);

        if ( downloaded_books.size() > 0 ) {
            questions.add(new QUESTION("downloaded", "Книжная полка"));
        }

        // The bookmarks entry appears only when at least one bookmarked book has been downloaded.
        if ( getDownloadedBooksWithBookmarks().size() > 0 ) {
            questions.add(new QUESTION("downloaded_bookmarks", "Закладки"));
        }

        if ( platform.systemInfoInRoot() ) {
            questions.add(new QUESTION("sysinfo", "Системная информация"));
        }

        if ( platform.isOfflineModeDefault() )
            questions.add(new QUESTION("default", "Подключиться к библиотеке"));

        if ( platform.settingsInRoot() ) {
            questions.add(new QUESTION(">root", "Настройки"));
        }

        return questions;
    }

    /**
     * The label notes when cellular data is barred and the device is on cellular.
     */
    public void openOffline() {
        onTaskComplete(new doResponse("default", "Offline-режим" + (platform.doNotUseCellular() && platform.onCellular() ? " (3g запрещён)" : ""), buildOfflineMenu(), false, false));
    }

    public doResponse currentResponse() {
        return response;
    }

    /**
     * A book not yet issued is issued first, and onIssueContentComplete resumes the download. For
     * an issued book it follows the same state logic as the long downward swipe, with wording that
     * depends on self-speaking mode.
     */
    public void startBookDownload(String book_id) {
        if ( !library.isIssued(book_id) ) {
            startDownloadAfterIssue = book_id;
            issueContent(book_id);
        } else {
            startDownloadAfterIssue = null;
            Logger.d("CategoriesController", "Check download state");
            DownloadState state = Downloader.getInstance(platform).getState(book_id);
            if (state == null) {
                Logger.d("CategoriesController", "start download");
                addToDownloadQueue = true;
                library.getBookInfo(this, book_id);
            } else {
                Logger.d("CategoriesController", "say state");
                switch (state.state) {
                    case PROGRESS:
                        platform.say("Выполняется " + (platform.isSelfSpeak() ? "запись" : "загрузка") + " " + state.progress_percente + "%", "");
                        break;
                    case QUEUE:
                        platform.say("Книга находится в очереди на " + (platform.isSelfSpeak() ? "запись" : "загрузку") + ")", "");
                        break;
                    case COMPLETE:
                        platform.say("Книга уже " + (platform.isSelfSpeak() ? "записана" : "загружена"), "");
                        break;
                }
            }
        }
    }

    public void setView(categoriesViewInterface view) {
        this.view = view;
    }

    public void setPlatform(platformInterface platform) {
        this.platform = platform;
    }

    public void setLibrary(libraryClass library) {
        this.library = library;
    }

    public void setSettingsProvider(SettingsProvider settingsProvyder) {
        settingsProvider = settingsProvyder;
    }

    public void setBookmarksProvider(BookmarksMenuController bookmarksMenuController) {
        bookmarksProvider = bookmarksMenuController;
    }

    /**
     * Bookmarked books that have a downloaded copy, kept in bookmark order.
     */
    public Vector<String> getDownloadedBooksWithBookmarks() {
        Vector<String> books = new Vector<>();
        Vector<String> bookmarked = ub.getBookmarkedBooks();
        for ( int i = 0; i < bookmarked.size(); i++ ) {
            if ( Downloader.getInstance(platform).isDownloaded(bookmarked.elementAt(i)) != null ) {
                books.add(bookmarked.elementAt(i));
            }
        }
        return books;
    }

    /**
     * Builds a local list of downloaded books, limited to bookmarked ones when the flag is set.
     * The list is marked as books, so selecting an entry plays it, and it goes through
     * onTaskComplete like a library answer.
     */
    public void downloaded_response(boolean what_bookmarked) {
        Vector<QUESTION> items = new Vector<>();

        Vector<doBookInfo> downloaded = Downloader.getInstance(platform).getDownloadedBooks();
        Vector<String> bookmarked = what_bookmarked ? ub.getBookmarkedBooks() : null;

        Logger.d("categoriesController", "build issued list");
        for ( doBookInfo book: downloaded ) {
            // bookmarked is fetched only in bookmark mode, and the short-circuit keeps it from
            // being read when it is null.
            if ( !what_bookmarked || (what_bookmarked && bookmarked.contains(book.id)) )
                items.add(new QUESTION(book.id, book.title));
        }

        Logger.d("categoriesController", "done");

        response = new doResponse("downloaded" + (what_bookmarked ? "_bookmarked" : ""), (what_bookmarked ? "Закладки" : "Книжная полка") + " (только записанные книги)", items, true, false);
        onTaskComplete(response);
    }

    /**
     * Batch form of getBookDetails that covers issued books only and takes all states in one
     * downloader call. download_mode suppresses the on-shelf marker, and books whose state stays
     * empty are left out of the map.
     */
    public Map<String, String> getBooksDetails(Vector<String> books, boolean download_mode) {
        String state;

        Map<String, String> res = new HashMap<>();
        Map<String, String> statedRes = Downloader.getInstance(platform).getStateStrings(books);
        for ( String book_id: books ) {
            if ( platform.getLibrary().isIssued(book_id) ) {
                state = statedRes.containsKey(book_id) ? statedRes.get(book_id) : "";
                if ( state.equals("") && !download_mode ) {
                    state = " (на книжной полке)";
                }
                if ( !state.equals("") ) {
                    res.put(book_id, state);
                }
            }
        }
        return res;
    }

    /**
     * Passes the whole list to the downloader in one call.
     */
    public Map<String, DownloadState> getBooksDownloadStates(Vector<String> books) {
        return Downloader.getInstance(platform).getStates(books);
    }
}
