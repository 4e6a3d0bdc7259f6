/*
 * Holds a window of frames over a 16-bit PCM buffer and starts, controls and stops playbacks of it
 * through the device's shared track pool. play returns the id that identifies each playback. The
 * buffer keeps its own list of the tracks it started, capped at the device's sound polyphony,
 * while the device mixes those tracks on its streaming thread. State access synchronizes on the
 * device object, the monitor the mixer holds, so track lists change only between mixing cycles.
 * subBuffer makes another window over the same PCM data.
 */
package com.brarivo.app.jbmplay.audio.portaudio;

import com.brarivo.app.jbmplay.audio.SoundBuffer;
import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.lib.util.Assertion;

import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Objects;

/**
 * PortAudioによるサウンドバッファの実装。
 */
public class PaSoundBuffer implements SoundBuffer {
    /** 生成元デバイス */
    private PaDevice mDevice;
    /** デバイスのサンプリング周波数[Hz] */
    private int mSampleRate;
    /** デバイスのチャンネル数 */
    private int mChannels;
    /** デバイスのフレームレート[fps] */
    private int mFrameRate;

    /** PCMサンプル（オリジナル） */
    private ShortBuffer mPcm;
    /** mPcmの開始位置（フレーム単位）。 */
    private int mStartFrame;
    /** mPcmの再生可能量（フレーム単位）。 */
    private int mNumFrames;
    /** mPcmの再生可能量（サンプル単位）。 */
    private int mNumSamples;

    /** mPcmの開始位置（インデックス単位）。 */
    private int mPcmStartIndex;
    /** mPcmの終了位置（インデックス単位）。 */
    private int mPcmEndIndex;
    /** 演奏時間[s]。 */
    private double mDuration;

    /** 現在演奏中のトラック（参照のみ）。 */
    private SoundTrack[] mTracks;
    /** 現在演奏中のトラック数。 */
    private int mNumPlaying;


    /**
     * Format values are copied from the device here, so their getters need no lock. Index example:
     * start frame 100, 50 frames in stereo give sample indices 200 up to, but not including, 300.
     */
    PaSoundBuffer(PaDevice device, ShortBuffer pcm, int startFrame, int numFrames) {
        mDevice = device;
        mSampleRate = device.getSampleRate();
        mChannels   = device.getChannels();
        mFrameRate  = device.getFrameRate();

        mPcm        = pcm;
        mStartFrame = startFrame;
        mNumFrames  = numFrames;
        mNumSamples = numFrames * device.getChannels();
        mPcmStartIndex = mStartFrame * mChannels;
        mPcmEndIndex   = mPcmStartIndex + mNumFrames * mChannels;
        mDuration   = ((double)numFrames) / device.getSampleRate();

        // The array length caps how many playbacks of this buffer can run at once.
        mTracks = new SoundTrack[device.getSoundPolyphony()];
        mNumPlaying = 0;
    }

    @Override
    public int getSampleRate() {
        return mSampleRate;
    }

    @Override
    public int getChannels() {
        return mChannels;
    }

    @Override
    public int getFrameRate() {
        return mFrameRate;
    }

    @Override
    public int getSampleCount() {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            return mNumSamples;
        }
    }

    @Override
    public int getFrameCount() {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            return mNumFrames;
        }
    }

    @Override
    public double getDuration() {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            return mDuration;
        }
    }

    @Override
    public double getPosition(long id) {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            // For an unknown or finished id, trackObj yields SoundTrack.INSTEAD, so the getters
            // return its values instead of throwing.
            return trackObj(id).position;
        }
    }

    @Override
    public float getVolume(long id) {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            return trackObj(id).volume;
        }
    }

    @Override
    public void setVolume(long id, float volume) {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            // Volume is clamped to 0 through 1, and pitch below to 0.5 through 2.0; the value is
            // stored only when isValid is true.
            float satVolume = Util.saturation(volume, 0.0f, 1.0f);
            SoundTrack track = trackObj(id);
            if(track.isValid()) { track.volume = satVolume; }
        }
    }

    @Override
    public float getPitch(long id) {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            return trackObj(id).pitch;
        }
    }

    @Override
    public void setPitch(long id, float pitch) {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            float satPitch = Util.saturation(pitch, 0.5f, 2.0f);
            SoundTrack track = trackObj(id);
            if(track.isValid()) { track.pitch = satPitch; }
        }
    }

    @Override
    public long play(double start, float volume, float pitch, boolean loop) {
        synchronized(mDevice) {
            mDevice.assertIsAlive();

            // The per-sound limit is checked before the device pool; each failure is counted under
            // its own statistic and returns -1.
            if(mNumPlaying >= mTracks.length) {
                mDevice.notifyLostPlaybackSound(this);
                return -1L;
            }
            // With a 2 s sound, a start of 3.5 becomes 2.0 and -1 becomes 0.
            double satStart   = Util.saturation(start,      0.0, mDuration);
            float  satVolume  = Util.saturation(volume,     0.0f, 1.0f);
            float  satPitch   = Util.saturation(pitch,      0.5f, 2.0f);
            SoundTrack track  = mDevice.obtainTrack(this, satStart, satVolume, satPitch, loop);
            if(Objects.isNull(track)) {
                mDevice.notifyLostPlaybackDevice(this);
                return -1L;
            }
            // Appending keeps the first mNumPlaying entries filled, which removal also preserves.
            mTracks[mNumPlaying] = track;
            mNumPlaying++;
            return track.playbackId;
        }
    }

    @Override
    public void pause() {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            for(int i = 0; i < mNumPlaying; i++) {
                mTracks[i].pausing = true;
            }
        }
    }

    @Override
    public void pause(long id) {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            SoundTrack ctx = trackObj(id);
            if(ctx.isValid()) { ctx.pausing = true; }
        }
    }

    @Override
    public void resume() {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            for(int i = 0; i < mNumPlaying; i++) {
                mTracks[i].pausing = false;
            }
        }
    }

    @Override
    public void resume(long id) {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            SoundTrack ctx = trackObj(id);
            if(ctx.isValid()) { ctx.pausing = false; }
        }
    }

    @Override
    public void stop() {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            removePlaybackAll();
        }
    }

    @Override
    public void stop(long id) {
        synchronized(mDevice) {
            mDevice.assertIsAlive();
            removeTrackByPlaybackId(id);
        }
    }

    @Override
    public SoundBuffer subBuffer(double start, double duration) {
        // start may run from 0 to the duration, and duration from 1 ms to what remains after
        // start.
        Assertion.assertArgRange(start, 0.0, mDuration, "start");
        Assertion.assertArgRange(duration, 0.001, mDuration - start, "duration");

        PaSoundBuffer newBuffer = null;
        synchronized(mDevice) {
            // Offsets are relative to this buffer's own start: a parent at frame 1000 with a start
            // of 0.5 s at 44100 Hz gives frame 23050. The new buffer shares mPcm.
            int frameStart = mStartFrame + mDevice.secondsToFrames(start);
            int frameCount = mDevice.secondsToFrames(duration);
            newBuffer = new PaSoundBuffer(mDevice, mPcm, frameStart, frameCount);
            mDevice.notifyCreatingSoundBuffer(newBuffer);
        }
        return newBuffer;
    }

    @Override
    public void dispose() {
        synchronized(mDevice) {
            // There is no alive check; once the device is disposed, releaseTrack returns false
            // without touching the pool, so only the counters and the local list change.
            mDevice.notifyDisposingSoundBuffer(this);
            removePlaybackAll();
        }
    }

    int getStartFrame() {
        return mStartFrame;
    }

    ShortBuffer getPcmBuffer() {
        return mPcm;
    }

    int getPcmIndex(int posFrame) {
        // With start index 200 in stereo, frame 10 maps to index 220.
        return mPcmStartIndex + posFrame * mChannels;
    }

    int getPcmEndIndex() {
        return mPcmEndIndex;
    }

    int getPcmReadableCount(int startFrame, int requireFrames) {
        // Readable frames from startFrame, capped at requireFrames, are returned as samples. With
        // 1000 frames, start 990, 32 requested in stereo: min(32, 10) * 2 = 20. A start past the
        // end gives 0.
        return Math.max(0, Math.min(requireFrames, mNumFrames - startFrame))
                * mChannels;
    }

    long getBufferSize() {
        // This counts the whole shared PCM, so a sub-buffer reports the same size as its parent.
        return mPcm.limit() * 2L;
    }

    void removePlaybackAll() {
        for(int i = 0; i < mNumPlaying; i++) {
            SoundTrack track = mTracks[i];
            // Each track is released with its current id, so releaseTrack's id check passes;
            // afterwards the array is cleared in one step.
            mDevice.releaseTrack(track.playbackId, track);
        }
        Arrays.fill(mTracks, 0, mTracks.length, null);
        mNumPlaying = 0;
    }

    void removeTrackByPlaybackId(long playbackId) {
        int index = trackIndex(playbackId);
        if(index == -1) { return; }
        // Swap-remove: removing A from [A, B, C] leaves [C, B]. Order is not kept, and
        // trackIndex's linear search does not need it.
        int indexTail = mNumPlaying - 1;
        SoundTrack removedTrack = mTracks[index];
        // 末尾のトラックで埋めて高速に削除する。
        mTracks[index] = mTracks[indexTail];
        mTracks[indexTail] = null;
        mNumPlaying--;
        long removedId = removedTrack.playbackId;
        // should be a last operation in this class. mNumPlaying is decreased.
        mDevice.releaseTrack(removedId, removedTrack);
    }

    private SoundTrack trackObj(long playbackId) {
        int index = trackIndex(playbackId);
        // An unmatched id yields the shared SoundTrack.INSTEAD instead of null.
        return (index == -1) ? SoundTrack.INSTEAD : mTracks[index];
    }

    private int trackIndex(long playbackId) {
        // This scans only the live entries and returns -1 when the id is not among them.
        for(int i = 0; i < mNumPlaying; i++) {
            if(mTracks[i].playbackId == playbackId) { return i; }
        }
        return -1;
    }
}
