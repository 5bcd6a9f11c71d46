// Stand-in for the bz.tsung.media.audio library's AudioRecorder: records AMR-NB through MediaRecorder
// and hands the encoded audio out in 320-byte pieces while recording (the 6-byte file header excluded;
// a shorter rest at the end is not handed out).
package bz.tsung.media.audio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

public class AudioRecorder {
    public interface IAudioRecorderListener {
        void onRecordFail();

        void onRecordComplete(String path, long durationMs);

        void onRecordConvertedBuffer(byte[] amrBuffer);
    }

    private static final String TAG = "AudioRecorder";
    private static final int HEADER = 6; // "#!AMR\n"
    private static final int PIECE = 320; // 10 frames of 12.2 kbit/s AMR, 200 ms

    private final String mPath;
    private final IAudioRecorderListener mListener;
    private MediaRecorder mRecorder;
    private volatile boolean mRecording;
    private volatile boolean mFailed;
    private long mStart;
    private long mDuration;

    public AudioRecorder(String path, IAudioRecorderListener listener) {
        mPath = path;
        mListener = listener;
    }

    public boolean isRecording() {
        return mRecording;
    }

    /** Starts recording into the file; the pieces and the end are reported on a worker thread. */
    public void start() throws IOException {
        MediaRecorder r = new MediaRecorder();
        try {
            new File(mPath).delete();
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            r.setOutputFile(mPath);
            r.prepare();
            onPrepared();
            r.start();
        } catch (RuntimeException e) {
            r.release();
            throw new IOException("cannot record: " + e);
        }
        mRecorder = r;
        mStart = SystemClock.elapsedRealtime();
        mRecording = true;
        mFailed = false;
        onStarted();
        new Thread(new Runnable() {
            public void run() {
                pump();
            }
        }, TAG).start();
    }

    /** Ends the recording; the worker then sends the rest and onRecordComplete (or onRecordFail). */
    public synchronized void stop() {
        MediaRecorder r = mRecorder;
        if (r == null) {
            return;
        }
        mRecorder = null;
        try {
            r.stop();
        } catch (RuntimeException e) { // nothing was recorded
            Log.w(TAG, "stop: " + e);
            mFailed = true;
        }
        r.release();
        mDuration = SystemClock.elapsedRealtime() - mStart;
        mRecording = false;
        onStopped();
    }

    private void pump() {
        long done = HEADER;
        try {
            while (true) {
                boolean last = !mRecording;
                RandomAccessFile f = new File(mPath).exists() ? new RandomAccessFile(mPath, "r") : null;
                try {
                    while (f != null && f.length() - done >= PIECE) {
                        byte[] out = new byte[PIECE];
                        f.seek(done);
                        f.readFully(out);
                        done += out.length;
                        mListener.onRecordConvertedBuffer(out);
                        onBuffer(out);
                    }
                } finally {
                    if (f != null) {
                        f.close();
                    }
                }
                if (last) {
                    break;
                }
                Thread.sleep(100);
            }
        } catch (Exception e) {
            Log.w(TAG, "read " + mPath + ": " + e);
            mFailed = true;
            stop();
        }
        if (mFailed || done <= HEADER) {
            mListener.onRecordFail();
        } else {
            mListener.onRecordComplete(mPath, mDuration);
        }
    }

    /** Hooks for RehearsalAudioRecorder. */
    void onPrepared() {
    }

    void onStarted() {
    }

    void onBuffer(byte[] buffer) {
    }

    void onStopped() {
    }
}
