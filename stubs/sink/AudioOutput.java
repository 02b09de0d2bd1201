// Stand-in for ExoPlayer's DefaultAudioSink release bookkeeping (library internal, not served
// here): audio tracks waiting to be released, and the executor that releases them.
package sink;

import java.util.concurrent.ExecutorService;

public final class AudioOutput {
    public static final Object releaseLock = new Object();
    public static int pendingReleaseCount;
    public static ExecutorService releaseExecutor;

    private AudioOutput() {}
}
