/*
 * Describes the player screen the core drives. It shows text, subtitles, colors, play and tempo
 * labels and list updates, reacts to playback state and progress, and hands out the bookmark, user
 * bookmark and listening tempo stores. It also starts book-related actions such as rating and
 * searches by author or reader, and binds to the player service.
 */
package com.av3715.player.interfaces;

import com.av3715.player.structures.PlaybackState;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.structures.doResponse;

public interface playerViewInterface {

	public void setSubtitle(String subtitle);
	public void setBackgroundColor(int color);
	public void setPlayButtonLabel(String label);

	public void connectionError();
	public void update(doResponse toUpdate, final int selected);
	public void setText(String text);
	public void searchPrompt(String text);
	public void setTextColor(int color);
	public boolean longPressDetected();
	public void playbackStateChanged(PlaybackState.State state);
    public void onPlayDone();
	public void updatePlaybackProgress(int currentPosition, int totalDuration, int currentBufferPosition, int totalBuffered, boolean bookEnd);
    public bookmarksInterface getBookmarks();
    public UserBookmarksInterface getUserBookmarks();
    public String currentListId();
    public void booksByDictor(String dictor);
    public void booksByAuthor(String author);
    public void rateBook(String id, int beforePlay, final String autostopTimer);
    public void bookshelfStateChanged(boolean active);
    public boolean isAutostartDownloadBook();
    public boolean buttonIsPressed();

	void switchIssueReturnButtons(boolean enableButtons);

	void setTempoLabel(String tempo);

	void setTempoControlVisibility(boolean visibility);

	ListeningTempoInterface getListeningTempo();

	/**
	 * The autostart download book is set and cleared here, and isAutostartDownloadBook reads it
	 * back as a flag.
	 */
	public void setAutostartDownloadBook(doBookInfo book);
	public void unsetAutostartDownloadBook();

	public void bindPlayerService();
	public void unbindPlayerService();
}
