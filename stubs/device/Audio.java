/*
 * Stand-in for the device's audio hardware under Robolectric: the platform's MP3 decoder behind
 * MediaCodec and MediaExtractor (decoding with the served jlayer library), and a speaker that
 * consumes AudioTrack PCM at the track's own sample rate, so that a writer is held back as long as
 * its sound would take to play.
 */
package device;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;

import com.av3715.player.bookplayer.MP3Frame;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class Audio {
    /** Milliseconds of sound the speaker has played, and at which rate it last played. */
    public static volatile double playedMs = 0;

    static void install(Application app) {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG,
                new ShadowMediaCodec.CodecConfig(8192, 1 << 18, new Mp3Codec()));
        // a raw resource is known to the extractor by its place in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "res@" + offset);
        for (Field f : com.av3715.player.R.raw.class.getFields()) {
            try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(f.getInt(null));
                 InputStream in = app.getResources().openRawResource(f.getInt(null))) {
                byte[] data = in.readAllBytes();
                int at = sync(data, 0);
                if (at < 0) continue;
                ShadowMediaExtractor.addTrack(DataSource.toDataSource("res@" + afd.getStartOffset()),
                        MP3Frame.getFormat(data, at).toMediaFormat(), data);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowAudioTrack.addAudioDataListener(Audio::play);
    }

    /** The speaker: takes as long as the PCM lasts at the track's rate. */
    static void play(AudioTrack track, byte[] pcm, AudioFormat format) {
        // The format argument is ignored and every sample is taken as 2 bytes, whereas a real
        // AudioTrack's playing time depends on its encoding; at 44100 Hz stereo, 17640 bytes make
        // 100 ms.
        double ms = pcm.length * 1000.0 / (track.getSampleRate() * track.getChannelCount() * 2);
        playedMs += ms;
        try {
            Thread.sleep((long) ms, (int) ((ms % 1) * 1e6));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- MPEG audio layer III frames (the app's MP3Frame)

    static int sync(byte[] b, int from) {
        for (int i = from; i + 4 <= b.length; i++) if (MP3Frame.frameSize(b, i) > 0) return i;
        return -1;
    }

    /** The decoder: whole frames in any chunking, PCM 16-bit little-endian out; one state per thread. */
    static class Mp3Codec implements ShadowMediaCodec.CodecConfig.Codec {
        final ThreadLocal<State> state = ThreadLocal.withInitial(State::new);

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            state.set(new State());
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            State s = state.get();
            byte[] chunk = new byte[in.remaining()];
            in.get(chunk);
            s.pending.write(chunk, 0, chunk.length);
            byte[] p = s.pending.toByteArray();
            int at = 0;
            while (true) {
                int frame = sync(p, at);
                if (frame < 0) break;
                int size = MP3Frame.frameSize(p, frame);
                if (frame + size > p.length) {
                    at = frame;
                    break;
                }
                s.feed.add(p, frame, size);
                at = frame + size;
                s.decodeOne(out);
            }
            if (at > 0 || sync(p, 0) < 0 && p.length > 3) {
                s.pending.reset();
                int keep = sync(p, 0) < 0 ? 3 : 0;
                int from = at > 0 ? at : p.length - keep;
                s.pending.write(p, from, p.length - from);
            }
        }
    }

    static class State {
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        final Feed feed = new Feed();
        final Decoder decoder = new Decoder();
        Bitstream bitstream;

        void decodeOne(ByteBuffer out) {
            try {
                if (bitstream == null) bitstream = new Bitstream(feed);
                Header h = bitstream.readFrame();
                if (h == null) return;
                SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(h, bitstream);
                short[] samples = pcm.getBuffer();
                for (int i = 0; i < pcm.getBufferLength() && out.remaining() >= 2; i++) {
                    out.put((byte) samples[i]);
                    out.put((byte) (samples[i] >> 8));
                }
            } catch (Exception e) {
                // a frame the decoder refuses gives no sound, as a corrupt frame would
            } finally {
                if (bitstream != null) bitstream.closeFrame();
            }
        }
    }

    /** A stream that always holds whole frames, so the decoder's reads never wait. */
    static class Feed extends InputStream {
        byte[] buf = new byte[0];
        int pos = 0;

        void add(byte[] b, int off, int len) {
            byte[] n = new byte[buf.length - pos + len];
            System.arraycopy(buf, pos, n, 0, buf.length - pos);
            System.arraycopy(b, off, n, buf.length - pos, len);
            buf = n;
            pos = 0;
        }

        @Override
        public int read() {
            return pos < buf.length ? buf[pos++] & 0xff : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            if (pos >= buf.length) return -1;
            int n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }
    }
}
