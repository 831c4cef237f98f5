/*
 * Plays a streamed audio book on its own thread. A MediaSource is built from the URL and start
 * offset, and it reports back through this class, which is also its MediaEventsListener. Once
 * onPrepared arrives, the caller starts the thread, which pulls decoded 16-bit PCM from the
 * source's decodedBuffer, optionally time-stretches it with SoundTouch, applies a fade-out and
 * writes it to an AudioTrack. Events from the source are filtered before reaching the outer
 * listener, and the expected call order is setSource, prepare, then startPlayback. Pause, tempo
 * and fade are plain fields that the loop polls, and at end of stream the AudioTrack may be handed
 * to a NextAudioTrackOwner so the next player reuses it.
 */
package com.av3715.player.bookplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ALL")
public class BookPlayer extends Thread implements MediaEventsListener{

    /**
     * Shared across all instances and added to ID, so players created in the same millisecond
     * still get distinct log tags.
     */
    static int COUNTER = 0;
    SoundTouch soundTouch = null;
    AudioTrack audioTrack = null;
    long startPosition;
    boolean working = false;
    String url = "";
    MediaEventsListener mediaEventsListener = null;
    MediaSource mediaSource = null;
    boolean EOFSended = false;
    boolean ERROR_DETECTED = false;
    private int tempo = 0;
    int audioStreamType = AudioManager.STREAM_MUSIC;
    /**
     * Counts only real decoded PCM bytes taken from the buffer; silence written on underrun is not
     * added.
     */
    int playedSize =  0;
    boolean PAUSED = false;
    boolean stopByUser = false;
    int duration22050 = 0;
    String sessionID = null;
    NextAudioTrackOwner nextAudioTrackOwner = null;
    /**
     * Set by setAudioTrack before the thread starts; run uses it instead of creating a track and
     * then clears the field.
     */
    AudioTrack transferredAudioTrack = null;
    boolean prepared = false;
    boolean forceStereo = false;
    boolean force44100 = false;
    String ID = "?";
    String TAG = "";
    /**
     * Last tempo handed to the source or the server; the loop compares tempo against it to decide
     * whether to report.
     */
    int sended_tempo = 0;
    long setTempoTM = 0; // время смены темпа (при простаивании в течении N сек. отправка значения на сервер)
    /**
     * Position and length are both in bytes of output PCM; the position advances by every chunk
     * written while fading.
     */
    long fadeOutPosition = 0;
    long fadeOutLength = 0;
    boolean processFadeOut = false;

    public BookPlayer(){
        ID = new SimpleDateFormat("HH:mm:ss,SSS").format(Calendar.getInstance().getTime()) + " #"+COUNTER++;
        TAG = "BookPlayer ["+ID+"]";
        // On an x86 ABI, or if loading fails, soundTouch stays null and tempo changes then have no
        // audible effect.
        if( !Build.CPU_ABI.equals("x86") ){
            try{ soundTouch = new SoundTouch(); }catch (Exception e){ Logger.logException("BookPlayer", "load SoundTouch", e); }
        }
    }

    public void setForcedParams( boolean forceStereo, boolean force44100 ){
        this.forceStereo = forceStereo;
        this.force44100 = force44100;
    }

    /**
     * Clearing prepared means a new prepare and onPrepared are needed before the new source is
     * ready.
     */
    public void setSource(String url, long startTime_ms ){
        this.url = url;
        startPosition = startTime_ms;
        prepared = false;
    }

    public void setTempo(int tempo) {
        this.tempo = tempo;
        // The timestamp starts the 15 second quiet period the loop waits for before reporting the
        // tempo.
        setTempoTM = System.currentTimeMillis();
    }

    public void setMediaEventsListener( MediaEventsListener listener ){
        mediaEventsListener = listener;
    }

    public void prepare(){

        Logger.d(TAG, "prepare");
        // Each call replaces the source; the tempo sent with the session ID is stored in
        // sended_tempo so the loop does not send it again.
        mediaSource = new MediaSource( url, startPosition, this, ID );
        mediaSource.setSoundTouch( soundTouch );
        mediaSource.setSessionIDandRate( sessionID, String.valueOf(tempo) );
        sended_tempo = tempo;
        mediaSource.prepare();
    }

    public void setNextAudioTrackOwner(NextAudioTrackOwner owner ){
        nextAudioTrackOwner = owner;
    }

    public void onPrepared(BookPlayer player) {
        // If stopPlayback came during preparation, the source thread is woken so it can exit, and
        // the listener never receives onPrepared.
        if( stopByUser ){
            Logger.d(TAG,"stopByUser - force stop");
            mediaSource.working = false;
            mediaSource.interrupt(); // не убивать поток - он просто должен выйти из периода ожидания
            return;
        }
        prepared = true;
        // For example, a content length of 600000 gives 100000, which is later passed as the
        // duration in onProgress.
        duration22050 = (int)( mediaSource.contentLength() / 6L );
        Logger.d(TAG,"onPrepared (compressed buffered: "+mediaSource.getCompressedBufferSize()+", decoded buffered: "+mediaSource.decodedBuffer.io(null,0)+")");
        if( mediaEventsListener != null) mediaEventsListener.onPrepared(this);
    }
    public void onCacheFilled( BookPlayer player ){
    }

    /**
     * While playback runs, the source's end is forwarded as onCacheFilled. A real onEOF goes out
     * only when the player is idle with no track in use or pending and run has not already
     * reported it.
     */
    public void onEOF(BookPlayer player) {
        Logger.d(TAG,"onEOF (EOFSended: "+EOFSended+")" );

        if( working && audioTrack != null ){
            if( mediaEventsListener != null) mediaEventsListener.onCacheFilled(this);
        }

        if( !EOFSended && !working && audioTrack == null && transferredAudioTrack == null ){
            if( mediaEventsListener != null) mediaEventsListener.onEOF(this);
        }
    }

    public void onProgress(BookPlayer player, int playedMS, int durationMS, int playedBytes ) {
    }

    /**
     * An error before playback has a track is forwarded at once; otherwise it is only flagged and
     * the loop reports it when the buffer runs dry.
     */
    public void onError(BookPlayer player) {
        Logger.d(TAG,"onError");
        if( audioTrack == null && mediaEventsListener != null ){
            mediaEventsListener.onError(this);
        }
        else ERROR_DETECTED = true;
    }

    /**
     * The first call starts the thread; later calls only clear the pause and any fade-out in
     * progress.
     */
    public void startPlayback(){
        if( audioTrack == null && !working ){
            working = true;
            start();
        }else{
            PAUSED = false; // снять паузу (продолжить воспроизведение)
            processFadeOut = false;
        }
    }

    public void stopPlayback(){
        // stopByUser suppresses both forwarding of onPrepared and the final onEOF in run.
        stopByUser = true;
        working = false;
        if( mediaSource != null ) mediaSource.stopDecode();
    }

    public void run() {

        boolean transferred = false;
        try{
            if( mediaSource == null ){
                Logger.e(TAG, "MediaSource is null");
                System.exit(1);
            }
            if( mediaSource.getFormat() == null ){
                Logger.e(TAG, "MediaSource.getFormat() is null");
                System.exit(1);
            }

            MediaFormat f = mediaSource.getFormat();
            int codeChannels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            if(forceStereo) codeChannels = AudioFormat.CHANNEL_OUT_STEREO;
            int sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            if(force44100) sampleRate = 44100;
            // Uses twice the platform minimum, so a 3528-byte minimum gives 7056-byte chunks and
            // the same size for the track buffer.
            int audioBufferSize = 2 * AudioTrack.getMinBufferSize(sampleRate, codeChannels, AudioFormat.ENCODING_PCM_16BIT);

            Logger.d(TAG, "bufferSize: " + audioBufferSize + " bytes");
            byte[] abuf = new byte[audioBufferSize];

            // A transferred track is already playing, so play is called only on a newly created
            // one.
            if( transferredAudioTrack == null ){
                Logger.d(TAG, "Create AudioTrack, sample rate: " + sampleRate + ", channels config: " + codeChannels);
                audioTrack = new AudioTrack(audioStreamType,
                        sampleRate,
                        codeChannels,
                        AudioFormat.ENCODING_PCM_16BIT,
                        abuf.length,
                        AudioTrack.MODE_STREAM);
                audioTrack.play();
            }else{
                Logger.d(TAG,"Use transferred AudioTrack");
                audioTrack = transferredAudioTrack;
                transferredAudioTrack = null;
            }

            Logger.e(TAG,"AudioTrack info, sample rate: "+audioTrack.getSampleRate()+" (native sample rate: "+AudioTrack.getNativeOutputSampleRate(audioTrack.getStreamType())+") , channels count: "+audioTrack.getChannelCount() );

            // Holds the tempo SoundTouch is currently set up for, so that a change made through
            // setTempo from another thread is detected inside the loop.
            int setTempo = tempo;
            if( soundTouch != null && tempo != 0 ) {
                soundTouch.init(audioTrack.getSampleRate(), audioTrack.getChannelCount(), tempo);
            }

            // Sized at twice the input chunk to leave room for stretched output longer than the
            // input.
            byte[] stretchedBuffer = new byte[ abuf.length * 2 ];
            int totalBytes = 0;
            int lastReportedSize = 0;
            while( working ){

                // Called with a negative length here; the result is the number of bytes placed in
                // abuf, with zero meaning nothing was available.
                int dec = mediaSource.decodedBuffer.io(abuf, -abuf.length);

                if (dec != 0) {
                    playedSize += dec;
                } else {

                    // Errors and end of stream are acted on only once the buffer is empty, so
                    // audio already decoded is still played.
                    if(ERROR_DETECTED){
                        if(mediaEventsListener != null) mediaEventsListener.onError( this );
                        Logger.d(TAG, "Error detected stop working");
                        working = false;
                        break;
                    }

                    if( mediaSource.EOF() ){
                        Logger.d(TAG,"End of stream detected stop working");

                        // A true result means the next player now owns the track, so run neither
                        // waits for it to drain nor stops and releases it.
                        if( nextAudioTrackOwner != null ){
                            Logger.d(TAG, "Transfer AudioTrack");
                            transferred = nextAudioTrackOwner.transferAudioTrack( audioTrack );
                        }

                        working = false;
                        break;
                    }

                    // On underrun a full chunk of silence is written so the track keeps streaming
                    // instead of starving.
                    dec = abuf.length;
                    for (int i = 0; i < abuf.length; i++) abuf[i] = 0;
                    Logger.d(TAG, "buffer underrun - playback zero buffer");
                }

                // When tempo returns to 0, SoundTouch is flushed and its remaining stretched
                // samples are written first, so the tail of the stretched audio is not dropped
                // before plain PCM resumes.
                if( soundTouch != null && tempo != setTempo ){
                    Logger.d(TAG,"Change tempo to "+((tempo>0)?"+":"")+tempo+"%");
                    setTempo = tempo;
                    if( setTempo != 0 ) soundTouch.init(sampleRate, audioTrack.getChannelCount(), tempo);
                    else{
                        soundTouch.flush();
                        totalBytes += soundTouch.getSamples(stretchedBuffer, stretchedBuffer.length);
                        audioTrack.write(stretchedBuffer, 0, totalBytes );
                        totalBytes = 0;
                    }
                }

                System.arraycopy( abuf,0, stretchedBuffer,0, dec );
                // After stretching, dec holds the number of output bytes rather than input bytes.
                if(soundTouch != null && tempo != 0) dec = soundTouch.processSamples( stretchedBuffer, dec, stretchedBuffer.length );

                if( processFadeOut ) {
                    DSPUtils.fadeOut( stretchedBuffer, dec, fadeOutPosition, fadeOutLength );
                    fadeOutPosition += dec;
                }

                    audioTrack.write(stretchedBuffer, 0, dec );

                // Progress in ms is startPosition/6 plus playedSize / channels / (rate/1000 * 2).
                // For stereo 44100 Hz, 44100 bytes adds 250 ms, and with startPosition 6000 that
                // gives 1250.
                if( playedSize - lastReportedSize >= 44100 ){
                    lastReportedSize = playedSize;
                    if (mediaEventsListener != null)
                        mediaEventsListener.onProgress(this, (int) (
                                (startPosition / 6L) + ((double) playedSize / audioTrack.getChannelCount() / (audioTrack.getSampleRate() / 1000. * 2.))
                        ),
                                duration22050,
                                playedSize / 6 );
                }

                while( PAUSED && working ) sleep(16); // проверка на условие выхода в период паузы (не дожидаться полного устаревания очереди)

                // The tempo is reported only after staying unchanged for 15 s and only while the
                // content is not fully downloaded. sended_tempo is updated in both cases, so the
                // report is never retried.
                if( tempo != sended_tempo && (System.currentTimeMillis() - setTempoTM >= 15000L) ) {
                    if( !mediaSource.isDownloaded() ) sendCurrentListeningTempo();
                    sended_tempo = tempo;
                }
            }

            // Waits roughly for the buffered audio to play out; 7056 bytes gives a 160 ms sleep.
            if( !transferred ){
                // дать AudioTrack доиграть остаток буфера
                long audioSleep = (long) ( audioBufferSize / 44.1 );
                sleep(audioSleep);
            }

        }catch(Exception e){
            // Any exception in the loop ends playback and is reported as an error, which also
            // suppresses the later onEOF.
            Logger.e(TAG, "mainloop exception");
            e.printStackTrace();
            ERROR_DETECTED = true;
            if(mediaEventsListener != null) mediaEventsListener.onError( this );
        }

        try{
            Logger.d(TAG,"decode: "+playedSize+" bytes");

            // Set before the callback so that onEOF from the source does not report end a second
            // time. After an error, onError was sent instead.
            EOFSended = true;
            if( !stopByUser && !ERROR_DETECTED && mediaEventsListener != null ) mediaEventsListener.onEOF(this);

            if( audioTrack != null ){

                if( !transferred ){
                    Logger.d(TAG,"Stop & release AudioTrack");
                    audioTrack.stop();
                    audioTrack.release();
                }else{
                    Logger.d(TAG,"AudioTrack transferred no stop&release");
                }

                audioTrack = null;
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        Logger.d(TAG,"run out");
        // Wakes the source thread so it leaves its wait; clearing the field makes isDownloaded
        // return false from now on.
        mediaSource.working = false;
        mediaSource.interrupt(); // не убивать поток - он просто должен выйти из периода ожидания
        mediaSource = null;
    }

    public boolean isPlaying(){ return working && !PAUSED; }

    public void pausePlayback(){
        PAUSED = true;
    }

    public void setAudioStreamType( int type ){
        audioStreamType = type;
    }

    /**
     * Converts playedSize to milliseconds without the start offset. For mono 22050 Hz, 44100 bytes
     * divided by 22.05 * 2 gives 1000 ms.
     */
    public int played(){
        int ch = 1;
        if( mediaSource.getFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2 || forceStereo ) ch = 2;
        return (int)( (double)playedSize / (mediaSource.getFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE) / 1000. * ( ch * 2.)) );
    }

    public void setSessionID( String id ){
        sessionID = id;
        // Without a source the ID is only stored, and prepare passes it on later.
        if( mediaSource != null ){
            mediaSource.setSessionIDandRate( id, String.valueOf(tempo) );
            sended_tempo = tempo;
        }
    }

    /**
     * A track is accepted only while this player has none, and run takes it just once, at the
     * start.
     */
    public boolean setAudioTrack(AudioTrack at ){
        Logger.e(TAG,"setAudioTrack");
        if( audioTrack != null ){
            Logger.e(TAG,"AudioTrack already initalized - no ownership transfer");
            return false;
        }else{
            transferredAudioTrack = at;
            Logger.e(TAG,"AudioTrack transferred");
            return true;
        }
    }

    public int getPlayedDuration() {
        return played();
    }

    public boolean isPrepared(){
        return prepared;
    }

    /**
     * Sends the url, the session ID (empty when unset) and the tempo with HTTPPut; failures are
     * only printed.
     */
    private void sendCurrentListeningTempo(){
        Map map = new HashMap();
        map.put( "url", url );
        map.put( "id", sessionID!=null?sessionID:"" );
        map.put( "tempo", String.valueOf(tempo) );
        HTTPPut task = null;
        try{
            task = new HTTPPut(null,"https://player.example/updateListeningTempo.php");
            task.execute(map);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public boolean isDownloaded() {
        if(mediaSource != null) return mediaSource.isDownloaded();
        return false;
    }

    public void fadeOut(int seconds ){
        fadeOutPosition = 0;
        // Length in bytes; 5 s of stereo 44100 Hz gives 5*2*2*44100 = 882000. The track must
        // already exist, so this is only usable once run has started.
        fadeOutLength = seconds * 2 * audioTrack.getChannelCount() * audioTrack.getSampleRate();
        processFadeOut = true;
    }

    public void cancelFadeOut(){
        processFadeOut = false;
    }

    public long getCurrentPosition() {
        return 1L;
    }

    public long getDuration(){
        return 1L;
    }
}
