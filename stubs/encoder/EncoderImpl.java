// Stand-in for CameraX's EncoderImpl (library internal, not served here): its state and codec.
// States: 1 configured, 2 started, 3 paused, 5 pending start, 6 pending start paused,
// 7 pending release, 8 error, 9 released.
package encoder;

import android.media.MediaCodec;

public class EncoderImpl {
    public int state = 1;
    public final String tag;
    public final Object input;
    public final MediaCodec mediaCodec;
    public boolean sourceStopped;
    public boolean stopInsteadOfFlush;
    public boolean skipReset;

    public EncoderImpl(String tag, MediaCodec mediaCodec, Object input) {
        this.tag = tag;
        this.mediaCodec = mediaCodec;
        this.input = input;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void start() {
        mediaCodec.start();
        setState(2);
    }

    public void pause() {
        setState(3);
    }

    public void reset() {
        mediaCodec.reset();
    }

    public void releaseInternal() {
        mediaCodec.release();
        setState(9);
    }
}
