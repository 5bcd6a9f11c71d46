// Stand-in for the bz.tsung.media.audio library's AudioUtil (it also takes the place of the app's older
// im.buss.AudioUtil): plays through MediaPlayer, records AMR through AudioRecorder (MediaRecorder), and
// switches playback to the earpiece while the proximity sensor reports the phone held to the ear.
package bz.tsung.media.audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class AudioUtil {
    /** cause 0: stopped by stopPlay (or release); 1: replaced by another startPlay. */
    public interface OnStopListener {
        void onStop(int cause);
    }

    private static final String TAG = "AudioUtil";

    /** The file being played, null when nothing plays. */
    public String playingFile;

    private final AudioManager mAudioManager;
    private final SensorManager mSensorManager;
    private MediaPlayer mPlayer;
    private AudioRecorder mRecorder;
    private OnStopListener mOnStopListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private boolean mEarpiece;

    private final SensorEventListener mProximity = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            boolean near = event.values[0] < Math.min(5f, event.sensor.getMaximumRange());
            if (near != mEarpiece) {
                mEarpiece = near;
                mAudioManager.setMode(near ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
                mAudioManager.setSpeakerphoneOn(!near);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public AudioUtil(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public boolean isPlaying() {
        return mPlayer != null;
    }

    public boolean isRecording() {
        return mRecorder != null && mRecorder.isRecording();
    }

    public void setOnStopListener(OnStopListener l) {
        mOnStopListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    /** Stops what plays now (cause 1) and plays the file; at its end the completion listener runs. */
    public void startPlay(String path) throws IOException {
        if (mPlayer != null) {
            stop(1);
        }
        MediaPlayer p = new MediaPlayer();
        try {
            p.setAudioStreamType(mEarpiece ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC);
            p.setDataSource(path);
            p.prepare();
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (mPlayer == mp) {
                        mPlayer = null;
                        playingFile = null;
                    }
                    mp.release();
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(mp);
                    }
                }
            });
            p.start();
        } catch (RuntimeException e) {
            p.release();
            throw new IOException("cannot play " + path + ": " + e);
        } catch (IOException e) {
            p.release();
            throw e;
        }
        mPlayer = p;
        playingFile = path;
    }

    public void stopPlay() {
        if (mPlayer != null) {
            stop(0);
        }
    }

    private void stop(int cause) {
        MediaPlayer p = mPlayer;
        mPlayer = null;
        playingFile = null;
        try {
            p.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "stop: " + e);
        }
        p.release();
        if (mOnStopListener != null) {
            mOnStopListener.onStop(cause);
        }
    }

    /** Stops playback and any recording, then records with the given recorder. */
    public void startRecord(AudioRecorder recorder) throws IOException {
        stopPlay();
        stopRecord();
        recorder.start();
        mRecorder = recorder;
    }

    public void stopRecord() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
    }

    public void release() {
        stopPlay();
        stopRecord();
        unregisterSensorListener();
    }

    public void registerSensorListener() {
        Sensor s = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (s != null) {
            mSensorManager.registerListener(mProximity, s, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void unregisterSensorListener() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mProximity);
        }
        if (mEarpiece) {
            mEarpiece = false;
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(true);
        }
    }

    /** Length in milliseconds. */
    public static long getAudioDuration(String path) throws IOException {
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException(String.valueOf(path));
        }
        MediaPlayer p = new MediaPlayer();
        try {
            p.setDataSource(path);
            p.prepare();
            return Math.max(0, p.getDuration());
        } catch (RuntimeException e) {
            throw new IOException("cannot read " + path + ": " + e);
        } finally {
            p.release();
        }
    }
}
