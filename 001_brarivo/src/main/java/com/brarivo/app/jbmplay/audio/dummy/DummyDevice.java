/*
 * Acts as a device that plays nothing. One shared instance reports fixed format values and accepts
 * volume, suspend and dispose calls without effect. Every loadSound returns the shared silent
 * DummySoundBuffer. Its description is the same object DummyArchitecture lists.
 */
package com.brarivo.app.jbmplay.audio.dummy;

import com.brarivo.app.jbmplay.audio.AudioDevice;
import com.brarivo.app.jbmplay.audio.DeviceDescription;
import com.brarivo.app.jbmplay.audio.DeviceStatistics;
import com.brarivo.app.jbmplay.audio.SoundBuffer;
import com.brarivo.app.jbmplay.audio.SoundLoader;

import java.io.IOException;

/**
 * ダミーデバイス。
 */
class DummyDevice implements AudioDevice {

    /** インスタンス。 */
    static final AudioDevice INSTANCE = new DummyDevice();

    /** ステータス情報。 */
    private static final DeviceStatistics STATISTICS = new DeviceStatistics();

    /**
     * インスタンス作成。
     */
    private DummyDevice() {
        // do nothing
    }

    @Override
    public int getSampleRate() {
        return 44100;
    }

    @Override
    public int getChannels() {
        return 2;
    }

    @Override
    public int getFrameRate() {
        // Multiplies the rate by the channel count: 44100 * 2 = 88200 values per second.
        return getSampleRate() * getChannels();
    }

    @Override
    public DeviceDescription getDescription() {
        return DummyArchitecture.DESCRIPTION;
    }

    @Override
    public int getDevicePolyphony() {
        return 0;
    }

    @Override
    public int getSoundPolyphony() {
        return 0;
    }

    @Override
    public float getMasterVolume() {
        // Always 1.0, because setMasterVolume discards its argument.
        return 1.0f;
    }

    @Override
    public void setMasterVolume(float volume) {
        // do nothing
    }

    @Override
    public boolean isSuspended() {
        return false;
    }

    @Override
    public void suspend() {
        // do nothing
    }

    @Override
    public void resume() {
        // do nothing
    }

    @Override
    public DeviceStatistics snapshotStatistics() {
        // The same DeviceStatistics object is handed out on each call and is never updated here.
        return STATISTICS;
    }

    @Override
    public <T> SoundBuffer loadSound(T source, SoundLoader<T> loader) throws IOException {
        // Neither source nor loader is used, so nothing is read and this body never throws
        // IOException.
        return DummySoundBuffer.INSTANCE;
    }

    @Override
    public void dispose() {
        // do nothing
    }
}
