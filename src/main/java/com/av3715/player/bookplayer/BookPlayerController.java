/*
 * Adapts BookPlayer instances to the PlayerInterface callers use, passing tempo, stream type and
 * session ID to every player it builds and relaying each player's events to a single
 * OnPlaybackProgressListener. Callers call setDataSource to build or adopt bp, then prepareAsync
 * to prepare it. start then plays at once, or sets autoplay so that onPrepared starts playback.
 * Events from next_bp are mostly filtered out; its readiness registers this controller with bp as
 * the owner of the next track. setDataSource must come before prepareAsync, getCurrentPosition,
 * fadeOut or cancelFadeOut, since these use bp without a null check.
 */
package com.av3715.player.bookplayer;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import com.av3715.player.MainActivity;
import com.av3715.player.structures.PlaybackState;

import java.io.IOException;

/**
 * Wraps a BookPlayer as the current player (bp). Once bp reports its cache filled and a next URL
 * is set, it also prepares a second player (next_bp). A later setDataSource with that same URL
 * and start 0 takes over next_bp instead of building a new player.
 */
public class BookPlayerController implements
        MediaEventsListener,
        PlayerInterface,
        NextAudioTrackOwner
{

    MediaPlayer.OnInfoListener onInfoListener = null;
    OnPlaybackProgressListener onPlaybackProgressListener = null;
    BookPlayer bp = null;
    BookPlayer next_bp = null;
    String url = "";
    boolean autoplay = false;
    /**
     * Offset added to bp.played() in getCurrentPosition; seekTo stores its millisecond target
     * here.
     */
    int startPosition = 0;
    /**
     * Set by onPrepared for bp, or copied from an adopted next_bp; start and isPreparing depend on
     * it.
     */
    boolean prepared = false;
    int audioStreamType = AudioManager.STREAM_MUSIC;
    String sessionID = null;
    int tempo = 0;
    /**
     * Pending URL to preload; onCacheFilled acts on it only while it is non-null.
     */
    String next_file_url = null;

    /**
     * The force flags are read once, then given to every new player through setForcedParams.
     */
    boolean forceFlagsChecked = false;
    boolean forceStereo = false;
    boolean force44100 = false;

    @Override
    public void setTempo(int tempo)
    {
        // Stored so that players built later get the same tempo.
        this.tempo = tempo;
        if (bp != null)
            bp.setTempo(tempo);
        if (next_bp != null)
            next_bp.setTempo(tempo);
    }

    @Override
    public boolean setTempoSupported()
    {
        return true;
    }

    @Override
    public int getTempo()
    {
        return tempo;
    }

    @Override
    public void setOnPlaybackProgressListener(OnPlaybackProgressListener listener)
    {
        onPlaybackProgressListener = listener;
    }

    @Override
    public boolean streamFilterSupported()
    {
        return true;
    }

    public BookPlayerController() {}

    @Override
    public void setDataSource(String source) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
    {
        setDataSource(source, 0);
    }

    @Override
    public void setDataSource(String source, int startPos)
    {
        // Until MainActivity exposes its encoder capabilities, players are built with both force
        // flags false; once they are read, later changes are not seen.
        if (!forceFlagsChecked && MainActivity.mThis != null && MainActivity.mThis.mediaEncoderCapabilities != null)
        {
            forceFlagsChecked = true;
            forceStereo = MainActivity.mThis.mediaEncoderCapabilities.forceStereo;
            force44100 = MainActivity.mThis.mediaEncoderCapabilities.force44100;
        }

        Logger.d("MediaPlayerController", "setDataSource(" + source + "," + startPos + ")");
        // reset detaches and stops the old player, so its later events no longer reach this
        // controller.
        if (bp != null)
        {
            reset();
        }
		
        url = source;
        startPosition = startPos;
        prepared = false;
        // Cleared so that an earlier start request does not carry over; seekTo sets it again after
        // this call.
        autoplay = false;
        // Reuse the preloaded player only when the requested URL matches the one it was built for,
        // from the start as it was built. It may already be prepared, so its state is copied.
        if (
                next_file_url != null && source.equals(next_file_url) &&
                        next_bp != null && startPos == 0
                )
        {
            Logger.d("BookPlayerController", "next_bp: replace bp");
            bp = next_bp;
            prepared = bp.isPrepared();
            next_bp = null;
        }
        else
        {
            bp = new BookPlayer();
            bp.setForcedParams(forceStereo, force44100);
            bp.setMediaEventsListener(this);
            bp.setAudioStreamType(audioStreamType);
            bp.setSessionID(sessionID);
            bp.setTempo(tempo);
            // getDuration divides the content length by the same factor 6, so startPos and
            // duration share one unit; for example, startPos 1000 gives a source start of 6000.
            bp.setSource(source, startPos * 6);
            // Cleared so that a new preload waits for the next setNextDataSource call.
            next_file_url = null;
        }
    }

    @Override
    public void prepareAsync()
    {
        // An adopted next_bp may already be prepared and will not report onPrepared again, so
        // autoplay or the listener's onPrepared is handled here as onPrepared would.
        if (bp.isPrepared())
        {
            Logger.d("BookPlayerController", "next_bp: prepareAsync - already prepared");
            if (autoplay)
            {
                Logger.d("BookPlayerController", "next_bp: autoplay");
                bp.startPlayback();
            }
            else if (onPlaybackProgressListener != null)
            {
                Logger.d("BookPlayerController", "next_bp: call parent onPrepare");
                onPlaybackProgressListener.onPrepared(this);
            }
        }
        else
            bp.prepare();
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
    {
        onInfoListener = listener;
    }

    @Override
    public void unregisterListeners()
    {
        onInfoListener = null;
        onPlaybackProgressListener = null;
    }

    @Override
    public boolean isPlaying()
    {
        if (bp == null)
            return false;
        return bp.isPlaying();
    }

    @Override
    public void start()
    {
        if (bp == null)
            return;

        // Playback is deferred: onPrepared sees autoplay and starts bp itself.
        if (!prepared)
        {
            autoplay = true;
            return;
        }

        bp.startPlayback();
    }

    @Override
    public void pause() {
        if (bp != null)
            bp.pausePlayback();
    }

    @Override
    public void stop() {
        // A preloaded next player is kept when bp has played to its end, so that the next file's
        // setDataSource takes it over with the AudioTrack handed on; any other stop drops it.
        boolean ended = bp != null && bp.EOFSended;
        if (bp != null)
            bp.stopPlayback();
        bp = null;
        if (!ended)
            release();
    }

    @Override
    public void reset() {
        Logger.d("MediaPlayerController", "reset");
        if (bp == null)
            return;
        bp.setMediaEventsListener(null);
        bp.stopPlayback();
        bp = null;
    }

    /**
     * Unlike reset, this also detaches and stops a preloaded next_bp.
     */
    public void release()
    {
        reset();
        if (next_bp != null)
        {
            next_bp.setMediaEventsListener(null);
            next_bp.stopPlayback();
            next_bp = null;
        }
    }

    public boolean setAudioTrack(AudioTrack audioTrack)
    {
        if (bp != null)
            return bp.setAudioTrack(audioTrack);
        // False when there is no current player to take the track.
        return false;
    }

    @Override
    public boolean transferAudioTrack(AudioTrack audioTrack)
    {
        // Returns false when no player is preloaded; otherwise returns whatever
        // next_bp.setAudioTrack reports.
        if (next_bp == null)
            return false;
        return next_bp.setAudioTrack(audioTrack);
    }

    @Override
    public void setAudioStreamType(int streamtype)
    {
        audioStreamType = streamtype;
        if (bp != null)
        {
            bp.setAudioStreamType(streamtype);
        }
    }

    @Override
    public int getCurrentPosition()
    {
        // For example, after seekTo(60000) with bp.played() at 5000, this returns 65000.
        return startPosition + bp.played();
    }

    @Override
    public void seekTo(int milliSeconds)
    {
        // Прыжки
        Logger.d("MediaPlayerController", "seekTo(" + milliSeconds + "ms)");
        // Seeking rebuilds bp at the target. autoplay is set only after setDataSource, which
        // clears it, so playback resumes once the new player is prepared.
        setDataSource(url, milliSeconds);
        autoplay = true;
        prepareAsync();
    }

    @Override
    public boolean isPrepared()
    {
        return prepared;
    }

    @Override
    public boolean isDownloaded()
    {
        if (bp != null)
            return bp.isDownloaded();
        return false;
    }

    @Override
    public boolean isPreparing()
    {
        // The plain negation of prepared, so it is true even when no source has been set.
        return !prepared;
    }

    @Override
    public int getPlayedDuration()
    {
        if (bp != null)
            return bp.getPlayedDuration();
        else
            return 0;
    }

    @Override
    public void setAudioStreamTypeMusic()
    {
        setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
	
    @Override
    public int getDuration()
    {
        if (bp == null) return 0;
        try
        {
            // Any exception from the media source gives a duration of 0.
            return (int)(bp.mediaSource.contentLength() / 6);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    @Override
    public void cleanup()
    {
        stop();
    }

    @Override
    public void onPrepared(BookPlayer mp)
    {
        // Preparing next_bp does not change this controller's prepared state. It only registers
        // this controller as bp's next track owner, if bp is still there, so bp can pass its
        // AudioTrack on through transferAudioTrack.
        if (next_bp != null && mp == next_bp)
        {
            Logger.d("BookPlayerController", "next_bp: onPrepared");
            setNextAudioTrackOwner(this);
            return;
        }

        // Reached only for bp or another player that is not next_bp.
        prepared = true;
        Logger.d("BookPlayerController", "onPrepared (" +
                "duration: " + getDuration() + "ms" +
                ", autoplay: " + (autoplay ? "true" : "false") +
                ")");
        if (autoplay)
            bp.startPlayback();
        else
        {
            if (onPlaybackProgressListener != null)
                onPlaybackProgressListener.onPrepared(this);
        }
    }

    @Override
    public void onEOF(BookPlayer mp)
    {
        Logger.d("BookPlayerController", (mp == next_bp ? "next_bp: " : "") + "onEOF");
        // The end of the preloaded player is ignored; the end of any other player is reported as
        // completion.
        if (mp == next_bp)
            return;
        if (onPlaybackProgressListener != null)
            onPlaybackProgressListener.onCompletion(this);
    }

    @Override
    public void onError(BookPlayer mp)
    {
        // Only the current player's error reaches the listener, as the ERROR state.
        if (mp == bp && onPlaybackProgressListener != null)
            onPlaybackProgressListener.onStateChanged(this, PlaybackState.State.ERROR);
    }

    @Override
    public void onProgress(BookPlayer mp, int position, int duration, int bufferedBytes)
    {
        // Progress from next_bp or from a replaced player is dropped.
        if (mp != bp)
            return;
        if (onPlaybackProgressListener != null)
            onPlaybackProgressListener.onProgress(this, position, duration, bufferedBytes);
    }

    @Override
    public void fadeOut(int seconds)
    {
        // Needs a current player.
        bp.fadeOut(seconds);
    }

    @Override
    public void cancelFadeOut()
    {
        bp.cancelFadeOut();
    }

    @Override
    public void onCacheFilled(BookPlayer mp)
    {
        Logger.d("BookPlayerController", (mp == next_bp ? "nextbp: " : "") + "onCacheFilled");

        // A preload starts only from bp's filled cache while a next URL is pending. Any other
        // case, including a filled cache in next_bp, is passed on to the listener.
        if (mp == bp && next_file_url != null)
        {
            Logger.d("BookPlayerController", "Create next player for url " + next_file_url);

            // An earlier preload is detached and stopped so that only one next player exists.
            if (next_bp != null)
            {
                next_bp.setMediaEventsListener(null);
                next_bp.stopPlayback();
                next_bp = null;
            }

            next_bp = new BookPlayer();
            next_bp.setForcedParams(forceStereo, force44100);
            next_bp.setMediaEventsListener(this);
            next_bp.setAudioStreamType(audioStreamType);
            next_bp.setSessionID(sessionID);
            next_bp.setTempo(tempo);
            // It starts at 0, which matches the startPos == 0 condition that setDataSource checks
            // before adopting it.
            next_bp.setSource(next_file_url, 0L);
            // Its onPrepared takes the next_bp branch and only registers the track owner.
            next_bp.prepare();
        }
        else if (onPlaybackProgressListener != null)
            onPlaybackProgressListener.onCacheFilled(this);
    }

    @Override
    public String currentURL()
    {
        return url;
    }

    @Override
    public void setNextDataSource(String url)
    {
        // Only stored; the preload waits for bp's onCacheFilled.
        next_file_url = url;
    }

    public void setNextAudioTrackOwner(NextAudioTrackOwner owner)
    {
        // Does nothing when there is no current player.
        if (bp != null)
            bp.setNextAudioTrackOwner(owner);
    }

    @Override
    public void setSessionID(String sessionID)
    {
        Logger.d("BookPlayerController", "setSessionID(" + sessionID + ")");
        this.sessionID = sessionID;
        if (bp != null)
            bp.setSessionID(sessionID);
    }
}
