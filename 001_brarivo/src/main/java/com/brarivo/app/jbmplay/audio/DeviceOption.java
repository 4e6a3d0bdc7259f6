/*
 * Holds the settings used to open an audio device: sample rate, channels, device and per-sound
 * polyphony, and buffer time in milliseconds. The constructor checks each value against its MIN
 * and MAX constants before storing it, and there are no setters, so every instance holds checked
 * values. Frame rate and buffer frame count are derived from these on each call. defaultOptions()
 * builds 44100 Hz, 2 channels, polyphony 50 and 5, and a 10 ms buffer.
 */
package com.brarivo.app.jbmplay.audio;

import com.brarivo.lib.util.Assertion;

/**
 * 音声デバイスのオプションクラス。
 */
public class DeviceOption {

    /** 最小のサンプルレート(Hz)。 */
    public static final int MIN_SAMPLE_RATE = 4000;

    /** 最大のサンプルレート(Hz)。 */
    public static final int MAX_SAMPLE_RATE = 96000;

    /** 初期のサンプルレート(Hz)。 */
    public static final int DEFAULT_SAMPLE_RATE = 44100;

    /** 最小チャンネル数(ステレオを2とする)。 */
    public static final int MIN_CHANNELS = 1;

    /** 最大チャンネル数(ステレオを2とする)。 */
    public static final int MAX_CHANNELS = 2;

    /** 初期チャンネル数(ステレオを2とする)。 */
    public static final int DEFAULT_CHANNELS = 2;

    /** 最小デバイスポリフォニー数(1とする)。 */
    public static final int MIN_DEVICE_POLYPHONY = 1;

    /** 最大デバイスポリフォニー数。 */
    public static final int MAX_DEVICE_POLYPHONY = 1000;

    /** 初期デバイスポリフォニー数(50とする)。 */
    public static final int DEFAULT_DEVICE_POLYPHONY = 50;

    /** 最小サウンドポリフォニー数(1とする)。 */
    public static final int MIN_SOUND_POLYPHONY = 1;

    /** 最大サウンドポリフォニー数。 */
    public static final int MAX_SOUND_POLYPHONY = 100;

    /** 初期サウンドポリフォニー数(5とする)。 */
    public static final int DEFAULT_SOUND_POLYPHONY = 5;

    /** 最小バッファ時間(1ミリ秒とする)。 */
    public static final int MIN_BUFFER_TIME = 1;

    /** 最大バッファ時間(30ミリ秒とする)。 */
    public static final int MAX_BUFFER_TIME = 30;

    /** 初期バッファ時間(ミリ秒)。 */
    public static final int DEFAULT_BUFFER_TIME = 10;

    /** サンプルレート(1秒あたりのフレーム数とする)。 */
    private int mSampleRate;

    /** チャンネル数。 */
    private int mChannels;

    /** デバイスポリフォニー数(デバイスの最大同時発音数とする)。 */
    private int mDevicePolyphony;

    /** サウンドポリフォニー数(サウンド単位の最大同時発音数とする)。 */
    private int mSoundPolyphony;

    /** バッファの遅延時間(ミリ秒)。 */
    private int mBufferTime;

    /**
     * コンストラクタ。
     * @param sampleRate サンプルレート
     * @param channels チャンネル数
     * @param devicePolyphony デバイスポリフォニー数
     * @param soundPolyphony サウンドポリフォニー数
     * @param bufferTime バッファの遅延時間(ミリ秒)
     */
    public DeviceOption(int sampleRate, int channels, int devicePolyphony, int soundPolyphony, int bufferTime) {
        // The checks run in parameter order, and the fields are assigned only after all five have
        // been passed.
        Assertion.assertArgRange(sampleRate, MIN_SAMPLE_RATE, MAX_SAMPLE_RATE, "sampleRate");
        Assertion.assertArgRange(channels, MIN_CHANNELS, MAX_CHANNELS, "channels");
        Assertion.assertArgRange(devicePolyphony, MIN_DEVICE_POLYPHONY, MAX_DEVICE_POLYPHONY, "devicePolyphony");
        Assertion.assertArgRange(soundPolyphony, MIN_SOUND_POLYPHONY, MAX_SOUND_POLYPHONY, "soundPolyphony");
        Assertion.assertArgRange(bufferTime, MIN_BUFFER_TIME, MAX_BUFFER_TIME, "bufferTime");
        mSampleRate = sampleRate;
        mChannels = channels;
        mDevicePolyphony = devicePolyphony;
        mSoundPolyphony = soundPolyphony;
        mBufferTime = bufferTime;
    }

    /**
     * サンプルレートを返却する。
     * @return サンプルレート
     */
    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * チャンネル数を返却する。
     * @return チャンネル数
     */
    public int getChannels() {
        return mChannels;
    }

    /**
     * デバイスポリフォニー数を返却する。<br>
     *
     * @return デバイスポリフォニー数
     * @see #DEFAULT_DEVICE_POLYPHONY
     */
    public int getDevicePolyphony() {
        return mDevicePolyphony;
    }

    /**
     * サウンドポリフォニー数を返却する。<br>
     * @return サウンドポリフォニー数
     */
    public int getSoundPolyphony() {
        return mSoundPolyphony;
    }

    /**
     * バッファ遅延時間を返却する。
     * @return バッファ遅延時間(ミリ秒)。
     */
    public int getBufferTime() {
        return mBufferTime;
    }

    /**
     * 同時再生時の時間軸フレーム数を返却する。
     * @return フレーム数、例えばサンプルレートが44100、チャンネル数が2の場合、88200を返却する
     */
    public int getFrameRate() {
        // This is samples per second across all channels, e.g. 48000 Hz with 1 channel gives
        // 48000. The largest allowed value, 96000 times 2, is 192000, well within int.
        return mSampleRate * mChannels;
    }

    /**
     * バッファ遅延時間における1チャンネル分の時間軸フレーム数を返却する。
     * @return フレーム数、例えばサンプルレートが44100、バッファ遅延時間が10ミリ秒の場合、441を返却する
     */
    public int getBufferFrameCount() {
        // Multiplying before dividing keeps precision under integer division: 44100 times 10
        // divided by 1000 gives 441, while a 1 ms buffer gives 44100 divided by 1000, which
        // truncates 44.1 to 44. The largest product, 96000 times 30, is 2,880,000 and fits in an
        // int.
        return mSampleRate * mBufferTime / 1000;
    }

    /**
     * 本インスタンスの文字列表現を返却する。
     * @return 本インスタンスの文字列表現
     */
    @Override
    public String toString() {
        // Buffer time is printed with its ms unit, and the others as plain integers.
        return "{ sampleRate=%d, channels=%d, devicePolyphony=%d, soundPolyphony=%d, bufferTime=%dms }"
                .formatted(mSampleRate, mChannels, mDevicePolyphony, mSoundPolyphony, mBufferTime);
    }

    /**
     * デフォルトのオプションを生成して返す。
     * @return オプション
     */
    public static DeviceOption defaultOptions() {
        // Every default lies within its MIN to MAX range, so the constructor checks pass.
        return new DeviceOption(DEFAULT_SAMPLE_RATE, DEFAULT_CHANNELS, DEFAULT_DEVICE_POLYPHONY,
                DEFAULT_SOUND_POLYPHONY, DEFAULT_BUFFER_TIME);
    }
}
