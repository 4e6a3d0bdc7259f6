/*
 * Plays a short built-in sound, such as a hand clap, through an audio device. It keeps three
 * copies of the decoded buffer and rotates through them, so a new hit can start while the two
 * before it are still sounding. The shared NONE instance, and any instance whose type has no sound
 * or failed to load, make play and dispose do nothing.
 */
package com.brarivo.app.jbmplay.playback;

import com.brarivo.app.jbmplay.audio.AudioDevice;
import com.brarivo.app.jbmplay.audio.SoundBuffer;
import com.brarivo.app.jbmplay.avio.SoundReader;
import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.lib.logger.Log;
import com.brarivo.lib.util.Disposable;

import java.io.IOException;
import java.io.InputStream;

/**
 * プレイヤーが使用するキー音クラスです。
 *
 */
public class KeySound implements Disposable {
    /** バッファ数 : 3 */
    private static final int NUM_BUFFERS = 3;

    /** キー音タイプ */
    private KeySoundType mType;

    /** 3個のSoundBuffer */
    private SoundBuffer[] mBuffers = new SoundBuffer[NUM_BUFFERS];

    /** 再生バッファインデックス */
    private int mBufferIndex = 0;

    /** 音無しのキー音 */
    public static final KeySound NONE = new KeySound();

    /**
     * コンストラクタ<br>
     * <em>キー音を使用しない場合のみコールされます。</em>
     */
    private KeySound() {
        // The buffers stay null; play and dispose check hasSound first, so they never touch them.
        mType = KeySoundType.NONE;
    }

    /**
     * コンストラクタ。
     * @param device 再生デバイス
     * @param type キー音タイプ
     */
    public KeySound(AudioDevice device, KeySoundType type) {
        try {
            // メンバを初期化
            mType = type;

            // サウンドを持たないタイプの場合は何もしない
            if (!mType.hasSound()) {
                return;
            }

            // リソースに内蔵されたキー音ファイルを読み込む
            String keySoundLocation = "%s/%s".formatted("/assets/key-sound", mType.fileName);
            InputStream keySoundStream = KeySound.class.getResourceAsStream(keySoundLocation);
            var keySoundBytes = keySoundStream.readAllBytes();

            // バッファを読み込み（最初のひとつを完全生成、あとは複製）
            var soundBuffer = device.loadSound(keySoundBytes, (dev, bytes) -> {
                // The sound is decoded once at the device's sample rate and channel count; the
                // other two slots are duplicates of this buffer.
                var reader = new SoundReader(dev.getSampleRate(), dev.getChannels());
                return reader.read(bytes).asShortBuffer();
            });
            mBuffers[0] = soundBuffer;
            for (int i = 1; i < mBuffers.length; i++) {
                mBuffers[i] = mBuffers[0].duplicate();
            }
        }
        catch (IOException e) {
            Log.error("Failed to load key sound: type=%s, fileName=%s, exc=%s", mType, mType.fileName, e);
            // On a read failure the type drops to NONE, so getType reports NONE and play stays
            // silent.
            mType = KeySoundType.NONE;
        }
    }

    /**
     * オブジェクトを破棄します。
     */
    @Override
    public void dispose() {
        // サウンドを持つ場合のみ破棄する（NONEの場合は何もしない）
        if (mType.hasSound()) {
            // The type is reset first, so a second dispose call does nothing.
            mType = KeySoundType.NONE;
            for (int i = 0; i < mBuffers.length; i++) {
                mBuffers[i] = Util.dispose(mBuffers[i]);
            }
        }
    }

    /**
     * キー音を一度再生します。
     */
    public void play() {
        if (mType.hasSound()) {
            var buffer = mBuffers[mBufferIndex];
            // Stopping first makes a slot that is still sounding from three hits ago restart from
            // the beginning.
            buffer.stop();
            buffer.play();
            // The index cycles 0, 1, 2, 0, so the fourth hit reuses the first buffer.
            mBufferIndex++;
            if (mBufferIndex >= NUM_BUFFERS) {
                mBufferIndex = 0;
            }
        }
    }

    /**
     * キー音タイプを取得します。
     * @return キー音タイプ
     */
    public KeySoundType getType() {
        return mType;
    }
}
