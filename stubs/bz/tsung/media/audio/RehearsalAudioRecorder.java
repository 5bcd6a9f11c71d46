// Stand-in for the bz.tsung.media.audio library's RehearsalAudioRecorder: an AudioRecorder that also
// reports its stages (prepared, started, each buffer, stopped) to an IRehearsalAudioRecorderListener.
package bz.tsung.media.audio;

public class RehearsalAudioRecorder extends AudioRecorder {
    public interface IRehearsalAudioRecorderListener {
        void onRecordStart();

        void onRecordStop();

        void onRecordPrepared();

        void onRecordBuffer(byte[] buffer);
    }

    private final IRehearsalAudioRecorderListener mStages;

    public RehearsalAudioRecorder(String path, IAudioRecorderListener listener,
            IRehearsalAudioRecorderListener stages) {
        super(path, listener);
        mStages = stages;
    }

    @Override
    void onPrepared() {
        mStages.onRecordPrepared();
    }

    @Override
    void onStarted() {
        mStages.onRecordStart();
    }

    @Override
    void onBuffer(byte[] buffer) {
        mStages.onRecordBuffer(buffer);
    }

    @Override
    void onStopped() {
        mStages.onRecordStop();
    }
}
