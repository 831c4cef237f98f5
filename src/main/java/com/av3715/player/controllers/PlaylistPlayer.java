/*
 * Wraps one PlayerInterface so that a book's list of files plays as a single timeline with one
 * position and one total duration. setBook builds the playlist and a parallel list of start
 * offsets, and global positions are mapped to a file index plus an offset inside that file.
 * playfile loads one file, queues the next one and prepares it asynchronously; onPrepared starts
 * playback and onCompletion moves on to the following file. A request that should not start
 * playback is kept as a pending file and offset, which start, playpause, the position getters and
 * progress reports use until a file really loads. setPlayer must come before most calls, because
 * mp is used without null checks.
 */
package com.av3715.player.controllers;

import com.av3715.player.MainActivity;
import com.av3715.player.bookplayer.Logger;
import com.av3715.player.bookplayer.OnPlaybackProgressListener;
import com.av3715.player.bookplayer.PlayerInterface;
import com.av3715.player.interfaces.PlaybackNotification;
import com.av3715.player.interfaces.playerControlInterface;
import com.av3715.player.interfaces.playerProgressListener;
import com.av3715.player.structures.PlaybackState;
import com.av3715.player.structures.doBookInfo;
import com.av3715.player.structures.doResource;

import java.util.Vector;

/**
 * Плеер для воспроизведения плейлиста
 *
 *
 * По сути -- обвязка PlayerInterface,
 * которая позволяет использовать его для воспроизведения набора файлов
 * с общей позицией и длительностью всего плейлиста
 */

public class PlaylistPlayer implements OnPlaybackProgressListener, playerControlInterface{

	private PlayerInterface mp=null;
	Vector<doResource> playlist=null;
	/**
	 * Start offset of each playlist entry on the whole-book timeline, at the same index as
	 * playlist, in milliseconds (seek logs pos/1000 as seconds); the entry after the last would
	 * start at totalDuration.
	 */
	Vector<Integer> filePosition=null;
	/**
	 * Index of the loaded file; a value equal to playlist.size() marks the end of the book.
	 */
	int fileid=0;
	int totalSize=0;
	int totalDuration=0;
	private doBookInfo book=null;
	String sessionID=null;
	/**
	 * Set by stop() and cleared once a new source is set; onPrepared and onPulse do nothing while
	 * it is true.
	 */
	private boolean stopped = true;
	boolean paused=false;
	private int startPos;
	private playerProgressListener progressListener = null;


	PlaybackNotification playbackNotification = null;
	String filteringProxy=null;

	/**
	 * Last state passed to the listener, so that a repeated state is not sent twice.
	 */
	PlaybackState.State currentPlaybackState= PlaybackState.State.UNDEFINED;

	public PlaylistPlayer()
	{
		playlist = new Vector<>();
		filePosition = new Vector<>();
	}

	@Override
	public int getDuration() {
		return totalDuration;
	}

	@Override
	public boolean isPlaying()
	{
		return mp.isPlaying();
	}

	/**
	 * Reports paused only while the book has not ended, even if the flag is still set.
	 */
	@Override
	public boolean isPaused()
	{
		if (!bookEnd()&&paused)
			return true;
		return false;

	}

	@Override
	public boolean isPreparing() {return mp.isPreparing();}



	/**
	 * A pending start position, when present, decides the end instead of fileid: with 3 files, a
	 * pending file id of 3 means the book is over.
	 */
	@Override
	public boolean bookEnd()
	{
		if(startUpFileId>=0&&startUpPos>=0)
		{
			if (startUpFileId==playlist.size()) return true;
		}else
			if (fileid==playlist.size()) return true;
		return false;
	}

	@Override
	public int filesCount()
	{
		return playlist.size();
	}


	@Override
	public void playfile(int id)
	{
		playfile(id,0,true);
	}

	/**
	 * Pending file and offset; -1 in both means none. They are set by a non-forced playfile and by
	 * seek outside playback, and cleared when a file actually loads or a seek stays in the current
	 * file.
	 */
	int startUpFileId=-1;
	int startUpPos=-1;

	@Override
	public void playfile(int id,int pos,boolean force)
	{
		Logger.d("playerService",String.format("playfile #%1$d from position %2$d",id,pos));
		if(playlist.size()<1) return ;

		// Not forced and nothing playing: only remember the position and report it. An id past the
		// end reports the last file at its end, e.g. id 3 of 3 files reports file 2 at
		// totalDuration.
		if(!force&&!mp.isPlaying())
		{
			Logger.d("playerService","isPaused and not force start store startup position "+id+"/"+pos);
			startUpFileId=id;
			startUpPos =pos;
			if (progressListener != null)
				progressListener.onPlayerProgress(id <filesCount( ) ? id : filesCount( ) - 1, filesCount( ), (int)(id <filesCount( ) ? (getFileStartPosition(id)+pos): getFileEndPosition(filesCount( ) - 1 )), totalDuration,0);
			return;
		}

		fileid=id;
		// stop() marks the player stopped and reports PAUSE before the new source is loaded.
		stop();

		// Reached when onCompletion steps past the last file: report the full duration and
		// COMPLETE. Both need a listener; without one nothing is sent.
		if (fileid==playlist.size())
		{
			if (progressListener != null) {
				progressListener.onPlayerProgress(fileid - 1, playlist.size(), totalDuration, totalDuration,0);
				onStateChanged(mp, PlaybackState.State.COMPLETE);
			}
			return ;
		}
		startUpFileId=-1;
		startUpPos=-1;
		Logger.d("playerService","playfile: "+playlist.get(fileid).uri);
		Logger.d("playerService","reset");
		mp.reset();
		Logger.d("playerService","setAudioStreamType");
		mp.setAudioStreamTypeMusic();

		if (progressListener != null)
			progressListener.onPlayerProgress(fileid,playlist.size(),filePosition.get(fileid)+pos,totalDuration,0);
		try {
			Logger.d("playerService","setDataSource("+playlist.get(fileid).uri+")");
			mp.setDataSource(playlist.get(fileid).uri,pos);

			// Hands the following file to the player as its next source, when there is one.
			if (fileid+1<playlist.size())
			{

				mp.setNextDataSource(playlist.get(fileid+1).uri);
			}
			stopped=false;
			paused=false;
			Logger.d("playerService","prepareAsync");
			mp.prepareAsync();
			// PLAY is reported as soon as preparation is requested, before onPrepared starts the
			// sound.
			onStateChanged(mp,PlaybackState.State.PLAY);
		} catch (Exception e) {
			// If setDataSource throws, stopped is still true from stop(), so a later onPrepared
			// will not start playback.
			onStateChanged(mp,PlaybackState.State.ERROR);
		}

	}

	@Override
	public void start()
	{
		// With a pending position, resuming means loading that file at that offset rather than
		// resuming the player.
		if (!bookEnd())
		{
			if(startUpFileId>=0&&startUpPos>=0) playfile(startUpFileId,startUpPos, true);
			else {
				mp.start();
				paused=false;
				stopped=false;
				onStateChanged(mp,PlaybackState.State.PLAY);
			}
		}
	}

	@Override
	public void pause()
	{
		if (!bookEnd())
		{
			mp.pause();
			paused=true;
			onStateChanged(mp,PlaybackState.State.PAUSE);
		}
	}

	@Override
	public void playpause()
	{
		if (bookEnd())
			return;

		// A pending position takes the play branch through playfile, which reports its own state,
		// hence the early return.
		if (mp.isPlaying()) {
			paused=true;
			mp.pause();
		} else {
			if(startUpFileId>=0&&startUpPos>=0)
			{
				playfile(startUpFileId,startUpPos,true);
				return;
			}
			paused=false;
			mp.start();
		}
		onStateChanged(mp,paused? PlaybackState.State.PAUSE: PlaybackState.State.PLAY);
	}

	@Override
	public void seek(int pos) {
		seek(pos,true);
	}

	@Override
	public void seek(int pos, boolean inPlayback)
	{

		Logger.d("playerService",String.format("seekto: %ds",pos/1000));

		// Clamping keeps pos inside the last file: pos equal to totalDuration becomes
		// totalDuration-1. With an empty book, pos goes to -1 and then 0.
		if (pos>=totalDuration) pos=totalDuration-1;
		if (pos<0) pos=0;

		// Starting at 1 and stepping back one picks the last file whose start is not above pos.
		// With starts 0, 60000 and 120000, pos 90000 stops at 2 and gives file 1. A pos equal to a
		// start, such as 60000, gives that file at offset 0. The playlist must not be empty.
		int newfileid = 1;
		// цикличное нахождение искомого файла плейлиста
		while (newfileid < playlist.size() && filePosition.get(newfileid) <= pos){
			newfileid++;
		}
		newfileid=newfileid-1;

		Logger.d("playerService",String.format("select file: %d (%s), current file: %d (%s), mp.currentURL()=%s",
				newfileid,playlist.get(newfileid).uri,fileid, fileid<playlist.size() ? playlist.get(fileid).uri:"bookend", mp.currentURL()));
		// Progress is sent here only when staying in the same file or when just storing; a file
		// switch reports it through playfile.
		if (progressListener != null && (newfileid==fileid||!inPlayback))
		{
			Logger.d("playerService","invoke onPlayerProgress");
			progressListener.onPlayerProgress(newfileid, playlist.size(),pos,totalDuration,0);
		}
		// Outside playback the target is stored, not played: with starts 0 and 60000, pos 90000
		// stores file 1 at offset 30000.
		if (!inPlayback)
		{
			Logger.d("playerService","not in playback - store startup position "+newfileid+"/"+(pos-filePosition.get(newfileid)));
			startUpFileId=newfileid;
			startUpPos=pos-filePosition.get(newfileid);
			return;
		}
		// After the end of the book, fileid falls back to the last index.
		if (fileid>=playlist.size()) fileid = playlist.size()-1;


		// If the target file is already loaded, seek inside it; otherwise reload from the computed
		// offset.
		if (playlist.get(newfileid).uri.equals(mp.currentURL()))
		{
			Logger.d("playerService","url not changed - seek in current file");
			mp.seekTo(pos-filePosition.get(newfileid));
			startUpFileId=-1;
			startUpPos=-1;
			stopped=false;
			paused=false;
			onStateChanged(mp,PlaybackState.State.PLAY);
		} else
		{
			Logger.d("playerService","call playfile("+newfileid+","+(pos-filePosition.get(newfileid))+")");
			playfile(newfileid, pos-filePosition.get(newfileid),true);
		}
	}

	@Override
	public void stop() {
		stopped=true;

		mp.stop();
		onStateChanged(mp,PlaybackState.State.PAUSE);


	}

	@Override
	public void setSessionID(String id)
	{
		sessionID=id;
		if ( mp!=null&&mp.streamFilterSupported()) mp.setSessionID(id);
	}

	@Override
	public boolean setTempoSupported()
	{
		 if (mp!=null) return mp.setTempoSupported();
		 return false;
	}

	@Override
	public void setBook(doBookInfo book,boolean play) {


		Logger.d("playerService","setBook");

		this.book = book;
		playlist.clear();
		totalSize=0;
		totalDuration=0;
		filePosition.clear();
		mp.setOnPlaybackProgressListener(this);
		if (mp.streamFilterSupported()) mp.setSessionID(sessionID);
		// Only files ending in lkf or mp3 (after the last dot, which must not be the first
		// character) join the playlist and get a start offset; other resources are skipped.
		for (doResource f : this.book.resources) { // проходим и преобразовываем все файлы под библиотеку
			String extension="";
			if (f.uri.lastIndexOf(".")>0)
				extension=f.uri.substring(f.uri.lastIndexOf(".")+1).toLowerCase(); // разбираем расширение

			if(extension.equals("lkf")){
				// Length estimate: size/6, so a size of 600000 gives 100000. An m3u length times
				// 1000 replaces it, and a result of 0 falls back to the estimate. A non-numeric
				// size throws NumberFormatException.
				int len = Integer.parseInt(f.size)/6;
				if (this.book.m3u!=null)
					len=this.book.m3u.getFileLen(f.uri)*1000;
				// если длительность неизвестна -- оцениваем её по размеру файла
				if (len==0) len=Integer.parseInt(f.size)/6;

				// When the player cannot filter the stream itself and a proxy is set, the uri
				// becomes proxy/name with .lkf replaced by .mp3. f is the element of
				// book.resources, so the book's own resource is changed.
				if (!mp.streamFilterSupported()&&filteringProxy!=null)
					f.uri=String.format("%s/%s",filteringProxy,f.uri.replace(".lkf",".mp3"));

				playlist.add(f);

				// The offset is added before the length, so each start is the sum of the earlier
				// lengths: lengths 60000 and 60000 give starts 0 and 60000.
				filePosition.add(totalDuration);
				totalDuration+=len;
			}
			if (extension.equals("mp3")) {
				playlist.add(f);
				int len =Integer.parseInt(f.size)/6;
				if (this.book.m3u!=null)
					len=this.book.m3u.getFileLen(f.uri)*1000;
				if (len==0) len=Integer.parseInt(f.size)/6;
				filePosition.add(totalDuration);
				totalDuration+=len;
			}
		}
		if (playbackNotification!=null)
			playbackNotification.updateNotification(this.book.title);
	}


	@Override
	public int currentFileId()
	{
		if (startUpFileId>=0&&startUpPos>=0)
			return startUpFileId;
		else
			return fileid;
	}


	@Override
	public int getFileIdByPos(long pos)
	{
		// Linear search over half-open ranges [start, end); a pos at or past the last end returns
		// filesCount() as the end marker, and anything else unmatched returns 0.
		for (int i=0; i<filesCount(); i++)
			if (getFileStartPosition(i)<=pos&&pos<getFileEndPosition(i)) return i;

		if (pos>=getFileEndPosition(filesCount()-1)) return filesCount();

		return 0;
	}

	@Override
	public long getFileStartPosition(int id)
	{
		// Out-of-range ids give 0 rather than throwing.
		if (id>=0&&id<filePosition.size())
			return filePosition.get(id);
		else
			return 0;
	}
	@Override
	public void playposition(int pos) {
		playposition(pos,true);
	}

	@Override
	public void playposition(int pos,boolean play) {
		// As in seek: starts at 1 and steps back one, so pos 0 or less gives file 0, and a pos
		// equal to a file's start gives that file at offset 0.
		int newfileid = 1;
		// циклическое нахождение нужного файла в плейлисте
		while (newfileid < playlist.size() && filePosition.get(newfileid) <= pos) newfileid++;
		// The play flag goes in as force, so false only stores the position while nothing is
		// playing; if the player is playing, the file still loads.
		playfile(newfileid-1,pos-filePosition.get(newfileid-1),play);
	}

	@Override
	public int getTempo()
	{
		if (mp==null) return 0;
		return mp.getTempo();
	}
	@Override
	public void setTempo(int tempo)
	{
		try {
			if (mp!=null)
				mp.setTempo(tempo);
		} catch (Exception ex)
		{
		}
	}

	@Override
	public int getCurrentPosition()
	{
		return _getPosition(false);
	}

	@Override
	public boolean isDownloaded() {
		return false;
	}


	@Override
	public boolean isExperimentalModuleUsing()
	{
		return mp.setTempoSupported();
	}

	@Override
	public void onCacheFilled(PlayerInterface player) {

	}

	@Override
	public void onPulse() {
		if (stopped) {
			Logger.d("playerService", "player is stopped - skip progress update");
		}

		if (mp.isPreparing()) {
			Logger.d("playerService","player is preparing - skip progress update");
		}
		if (mp.isPlaying()){
		}
		// Progress is reported only while actually playing, not while stopped or preparing, as a
		// whole-book position.
		if (stopped||mp.isPreparing()) return ;
		if (mp.isPlaying()){
			if (progressListener != null)
			{
				progressListener.onPlayerProgress(fileid, playlist.size(), getCurrentPosition(), totalDuration,mp.getPlayedDuration());
			}

		}
	}


	@Override
	public void setProgressListener(playerProgressListener pProgressListener)
	{
		progressListener = pProgressListener;
	}


	@Override
	public void setPreviousNextToRewindMode(boolean seekMode)
	{
	}

	@Override
	public void setSeekMode(int seekSub)
	{
	}

	@Override
	public void setRelativeDuration(boolean relativeDuration)
	{
	}

	@Override
	public void setBookUserRate(int UserRate) {
		book.userRate = UserRate;
	}

	@Override
	public void onProgress(PlayerInterface player,int lastPosition, int duration, int played)
	{
		if (progressListener!=null)
		{
			// Converts the file-relative position to a global one; past the end it reports the
			// last file at totalDuration, and a pending position overrides both.
			int pCurrentFile=fileid<playlist.size() ? fileid : playlist.size()-1;
			int pCurrentPosition=  fileid<playlist.size() ? (int) (getFileStartPosition(fileid)+lastPosition) :totalDuration;
			if (startUpFileId>=0&&startUpPos>=0)
			{
				pCurrentFile=startUpFileId;
				pCurrentPosition = (int) (getFileStartPosition(startUpFileId)+startUpPos);
			}

			progressListener.onPlayerProgress(pCurrentFile,playlist.size(), pCurrentPosition,totalDuration,played);
		}
	}

	@Override
	public void onCompletion(PlayerInterface player)
	{
		Logger.d("playerService", "onCompletition");
		// A completion signalled while preparing is ignored instead of advancing.
		if (mp.isPreparing())
		{
			Logger.d("playerService","in "+(mp.isPreparing() ? "preparing":"seeking")+" state - skip step to next file");
			return ;
		}
		// From the last file this calls playfile(size), which reports COMPLETE.
		if (fileid < playlist.size())
			playfile(fileid + 1);

	}

	@Override
	public void onPrepared(PlayerInterface player)
	{
		Logger.d("PlaylistPlayer","onPrepared");
		if (stopped) return;
		// For a one-file book the estimated length is replaced by the player's real duration.
		if (playlist.size()==1)
			totalDuration= mp.getDuration();
		if(startPos>0)
			mp.seekTo(startPos);
		mp.start();

	}

	public double getRelativePos() {
		if (mp.isPlaying()&&mp.getDuration() >= 1) {
			return (double)mp.getCurrentPosition() / mp.getDuration();
		} else {
			return 0;
		}
	}

	/**
	 * End is the next file's start, or totalDuration for the last file; out-of-range ids give 0.
	 */
	public long getFileEndPosition(int id) {
		if (id>=0&&id< filePosition.size()) {
			if (id+1< filePosition.size())
				return filePosition.get(id+1);
			else
				return totalDuration;
		} else {
			return 0;
		}
	}

	public void setPlayer(PlayerInterface nmp)
	{
		mp=nmp;
	}

	public void setProxy(String proxy) {
		filteringProxy = proxy;
	}

	public void setPlaybackNotification(PlaybackNotification pNotification)
	{
		playbackNotification = pNotification;
	}

	@Override
	public void cleanup()
	{
		if (this.mp!=null)
			this.mp.cleanup();
	}

	@Override
	public void setPlayerController(com.av3715.player.controllers.playerController playerController)
	{
		Logger.e(PlaylistPlayer.class.getSimpleName(),"setPlayerController not implemented!");
	}

	@Override
	public void onStateChanged(PlayerInterface player,PlaybackState.State newState) {
		if (progressListener != null) {
			// уведомляем слушателя только при смене состояния
			if (newState == currentPlaybackState) {return;}
			currentPlaybackState = newState;
			progressListener.onStateChanged(player, newState);
		}
	}

	public doBookInfo getBook() {
		return book;
	}

	public String getCurrentChapter() {
		// Uses fileid, so a pending file does not change the chapter.
		return book.getChapter(fileid);
	}

	@Override
	public int getFileDuration( ) {
		if (currentFileId()<0) {
			return 0;
		}
		if (currentFileId()>=playlist.size() ) {
			return totalDuration;
		} else {
			// The player's duration belongs to the loaded file, which may differ from a pending
			// file.
			return mp == null ? 0 : mp.getDuration();
		}
	}

	@Override
	public int getCurrentFilePosition( ) {
		return _getPosition(true);
	}
	@Override
	public int getCurrentFileDuration()
	{
		if (currentFileId()<0) {
			return 0;
		} else {
			if (currentFileId()>=playlist.size() ) {
				return totalDuration;
			} else {
				return mp==null ? 0 : mp.getDuration();
			}
		}
	}
	/**
	 * A pending offset overrides the player's position, and in_file false adds the file's start:
	 * file 1 starting at 60000 with the player at 5000 gives 65000, or 5000 in-file. An exception
	 * while reading counts as 0.
	 */
	private int _getPosition(boolean in_file)
	{
		if (currentFileId()<0) {
			return 0;
		} else {
			if (currentFileId()>=playlist.size() ) {
				return totalDuration;
			} else {
				int pos;
				try {
					if (startUpFileId>=0&&startUpPos>=0)
						pos=startUpPos;
					else
						pos=mp.getCurrentPosition();
				} catch (Exception e) {
					Logger.d("playerService","getPosition exception");
					pos=0;
				}
				int ret=0;
				if (!in_file)
					ret+=filePosition.get(currentFileId());
				return ret+pos;
			}
		}
	}

	public void mediaButtonClick() {
		if (MainActivity.mThis != null) {
			try {
				MainActivity.mThis.getMediaButtonsClickInterval();
			} catch (Exception e) {
			}
		}
	}
	@Override
	public void fadeOut(final int pFadeTime) {
		if (mp == null) {
			return;
		}
		// Errors while fading are logged, not thrown.
		try {
			mp.fadeOut(pFadeTime);
		} catch (Exception ex) {
			Logger.logException(PlaylistPlayer.class.getSimpleName(),"fadeOut",ex);
		}
	}


}
