/*
 * Stands in for loaded audio of zero length. One shared instance reports the same 44100 Hz stereo
 * format as DummyDevice and zero samples, frames and duration. It ignores every playback and
 * per-id control call.
 */
package com.brarivo.app.jbmplay.audio.dummy;

import com.brarivo.app.jbmplay.audio.SoundBuffer;

/**
 * ダミーサウンドバッファ。
 */
class DummySoundBuffer implements SoundBuffer {

    /** インスタンス。 */
    static final SoundBuffer INSTANCE = new DummySoundBuffer();

    /**
     * インスタンス作成。
     */
    private DummySoundBuffer() {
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
        // Computes 44100 * 2 = 88200, matching DummyDevice.getFrameRate.
        return getSampleRate() * getChannels();
    }

    @Override
    public int getSampleCount() {
        return 0;
    }

    @Override
    public int getFrameCount() {
        return 0;
    }

    @Override
    public double getDuration() {
        return 0;
    }

    @Override
    public double getPosition(long id) {
        // The id is ignored, so any id, including one that play never returned, reads position 0.
        return 0;
    }

    @Override
    public float getVolume(long id) {
        // Reads 1.0 for any id, because setVolume stores nothing; getPitch behaves the same way.
        return 1.0f;
    }

    @Override
    public void setVolume(long id, float volume) {
        // do nothing
    }

    @Override
    public float getPitch(long id) {
        return 1.0f;
    }

    @Override
    public void setPitch(long id, float pitch) {
        // do nothing
    }

    @Override
    public long play(double start, float volume, float pitch, boolean loop) {
        // Every call returns id 1 without starting playback, so passing that id to pause, stop or
        // the setters has no effect.
        return 1L;
    }

    @Override
    public void pause() {
        // do nothing
    }

    @Override
    public void pause(long id) {
        // do nothing
    }

    @Override
    public void resume() {
        // do nothing
    }

    @Override
    public void resume(long id) {
        // do nothing
    }

    @Override
    public void stop() {
        // do nothing
    }

    @Override
    public void stop(long id) {
        // do nothing
    }

    @Override
    public SoundBuffer subBuffer(double start, double duration) {
        // Any range yields this same shared empty instance, so disposing a sub-buffer changes
        // nothing.
        return INSTANCE;
    }

    @Override
    public void dispose() {
        // do nothing
    }
}
