/*
 * Reads the named asset whole, then runs it through JOrbis in one pass: the sync state splits the
 * bytes into pages, the stream state turns pages into packets, the first three packets configure
 * the decoder, and each later packet goes to synthesis. Its float samples are averaged over the
 * channels, scaled by 32767 and clamped to the 16-bit range.
 */
package engine;

import com.ixmedex.doodlejumpandroid.AudioTrack;
import com.ixmedex.doodlejumpandroid.NotificationCenter;
import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in for the native engine's Ogg decoder behind AudioTrack: decodes the Ogg Vorbis asset with
 * JOrbis into 16-bit little-endian mono PCM, channels mixed down.
 */
@Implements(AudioTrack.class)
public class ShadowGameAudioTrack {

    /** The decoded PCM, or null when the asset is missing or isn't Ogg Vorbis. */
    @Implementation
    protected static byte[] readAndDecodeOgg(String filename) {
        byte[] ogg;
        try (InputStream in = NotificationCenter.assetManager.open(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; ) {
                bytes.write(chunk, 0, n);
            }
            ogg = bytes.toByteArray();
        } catch (IOException e) {
            return null;
        }
        return decode(ogg);
    }

    private static byte[] decode(byte[] ogg) {
        SyncState sync = new SyncState();
        StreamState stream = new StreamState();
        Page page = new Page();
        Packet packet = new Packet();
        Info info = new Info();
        Comment comment = new Comment();
        DspState dsp = new DspState();
        Block block = new Block(dsp);
        ByteArrayOutputStream pcmOut = new ByteArrayOutputStream();
        float[][][] pcm = new float[1][][];
        int[] offsets = null;
        int headers = 0;
        long samplesInStream = -1;

        sync.init();
        info.init();
        comment.init();
        int at = sync.buffer(ogg.length);
        System.arraycopy(ogg, 0, sync.data, at, ogg.length);
        sync.wrote(ogg.length);

        for (int r; (r = sync.pageout(page)) != 0; ) {
            if (r < 0) {
                continue; // skipped bytes before a page
            }
            if (headers == 0) {
                stream.init(page.serialno());
            }
            if (stream.pagein(page) < 0) {
                continue; // a page of another logical stream
            }
            samplesInStream = page.granulepos();
            for (int p; (p = stream.packetout(packet)) != 0; ) {
                if (p < 0) {
                    continue;
                }
                if (headers < 3) {
                    // identification, comment and setup headers; the first fails unless Vorbis
                    if (info.synthesis_headerin(comment, packet) < 0) {
                        return null;
                    }
                    if (++headers == 3) {
                        dsp.synthesis_init(info);
                        block.init(dsp);
                        offsets = new int[info.channels];
                    }
                    continue;
                }
                if (block.synthesis(packet) == 0) {
                    dsp.synthesis_blockin(block);
                }
                for (int samples; (samples = dsp.synthesis_pcmout(pcm, offsets)) > 0; ) {
                    for (int i = 0; i < samples; i++) {
                        float sum = 0;
                        for (int c = 0; c < info.channels; c++) {
                            sum += pcm[0][c][offsets[c] + i];
                        }
                        int v = Math.round(sum / info.channels * 32767f);
                        v = Math.max(-32768, Math.min(32767, v));
                        pcmOut.write(v & 0xff);
                        pcmOut.write((v >> 8) & 0xff);
                    }
                    dsp.synthesis_read(samples);
                }
            }
        }
        sync.clear();
        if (headers < 3) {
            return null;
        }
        byte[] out = pcmOut.toByteArray();
        // the last page's granule position cuts off the padding of the final block
        return samplesInStream >= 0 && samplesInStream * 2 < out.length ? Arrays.copyOf(out, (int) samplesInStream * 2) : out;
    }
}
