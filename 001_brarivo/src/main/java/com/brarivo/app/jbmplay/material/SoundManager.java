/*
 * Supplies the sound-specific steps for MaterialManager: reading a file's bytes from its archive,
 * decoding them through the audio device into a SoundBuffer, and sizing and disposing that buffer.
 * setAudioDevice must be called with a device before any sound is created, or createMaterial
 * throws IOException. Decoding uses one SoundReader per thread, built for the device's sample rate
 * and channel count.
 */
package com.brarivo.app.jbmplay.material;

import com.brarivo.app.jbmplay.audio.AudioDevice;
import com.brarivo.app.jbmplay.audio.SoundBuffer;
import com.brarivo.app.jbmplay.audio.SoundLoader;
import com.brarivo.app.jbmplay.avio.SoundReader;
import com.brarivo.app.jbmplay.mms.LoadOption;
import com.brarivo.app.jbmplay.mms.MaterialManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Objects;

/**
 * サウンドバッファを管理する。
 */
public class SoundManager extends MaterialManager<MaterialKey, SoundBuffer, SoundMaterial> {
    /** サウンドデバイス。 */
    private AudioDevice mDevice = null;

    /** スレッドローカルなサウンドリーダー。 */
    private ThreadLocal<SoundReader> mReaders = null;

    /** サウンドロード関数。 */
    private SoundLoader<ByteBuffer> mFnLoadSound = this::fnLoadSound;

    @Override
    protected SoundMaterial newMaterial(MaterialKey key, LoadOption option) {
        return new SoundMaterial();
    }

    @Override
    protected ByteBuffer loadData(MaterialKey key, LoadOption option) throws IOException {
        // The archive is drained from the key, and the file at the actual path is read whole into
        // memory.
        return ByteBuffer.wrap(key.drainArchive().readAllBytes(key.getActualPath()));
    }

    @Override
    protected long computeDataSize(MaterialKey key, LoadOption option, ByteBuffer data) {
        return data.array().length;
    }

    @Override
    protected SoundBuffer createMaterial(MaterialKey key, ByteBuffer data) throws IOException {
        if (Objects.nonNull(mDevice)) {
            return mDevice.loadSound(data, mFnLoadSound);
        }
        // Without a device no sound can be decoded, so the failure is reported as an IOException
        // like any other load error.
        throw new IOException("BUG!! Can not load sound because AudioDevice was not set");
    }

    @Override
    protected long computeMaterialSize(ByteBuffer data, SoundBuffer material) {
        // Each counted sample is taken as 2 bytes, the size of a Java short; the 2L keeps the
        // product in long arithmetic.
        return material.getSampleCount() * 2L;
    }

    @Override
    protected void disposeMaterial(SoundBuffer material) {
        material.dispose();
    }

    /**
     * サウンドデバイスを設定する。
     * 
     * @param device サウンドデバイス。
     */
    public void setAudioDevice(AudioDevice device) {
        mDevice = device;
        // Each thread builds its own reader on first use, taking the rate and channels from
        // mDevice at that moment; a null device also drops the readers.
        mReaders = Objects.isNull(device) ? null : ThreadLocal.withInitial(() -> new SoundReader(mDevice.getSampleRate(), mDevice.getChannels()));
    }

    /**
     * サウンド読み込み関数。
     * 
     * @param device サウンドデバイス。
     * @param source サウンドソースデータ。
     * @return ロードされたサウンドバッファ。
     * @throws IOException ロードに失敗した場合。
     */
    private ShortBuffer fnLoadSound(AudioDevice device, ByteBuffer source) throws IOException {
        // Runs on whichever thread loads the sound and uses that thread's reader, so no reader is
        // shared between threads.
        var reader = mReaders.get();
        return reader.read(source.array()).asShortBuffer();
    }
}
