/*
 * Captures one PortAudio device's properties when it is constructed. The constructor queries
 * PortAudio for the device and its host API and copies the values into fields, so the getters make
 * no further PortAudio calls. The host API's native type is kept both raw and mapped to PaHostApi.
 * Its short name and recommend level feed getPresentationName, getRecommendLevel and toString.
 * Package-level getters expose the device index and the low output latency, and toString renders a
 * nested summary of the captured values.
 */
package com.brarivo.app.jbmplay.audio.portaudio;

import com.brarivo.app.jbmplay.audio.ArchitectureType;
import com.brarivo.app.jbmplay.audio.DeviceDescription;
import com.portaudio.DeviceInfo;
import com.portaudio.HostApiInfo;
import com.portaudio.PortAudio;

/**
 * PortAudioのデバイスの説明。
 */
class PaDescription implements DeviceDescription {

    /** デバイスインデックス。 */
    private int mDeviceIndex;

    /** デバイス名。 */
    private String mDeviceName;

    /** バージョン。 */
    private int mVersion;

    /** HostAPI種別(値)。 */
    private int mHostApiRaw;

    /** HostAPI種別。 */
    private PaHostApi mHostApi;

    /** デフォルトサンプルレート。 */
    private int mDefaultSampleRate;

    /** 入力側の最大チャンネル数。 */
    private int mMaxInputChannels;

    /** 出力側の最大チャンネル数。 */
    private int mMaxOutputChannels;

    /** インプットのデフォルトデバイスか。 */
    private boolean mIsDefaultInput;

    /** アウトプットのデフォルトデバイスか。 */
    private boolean mIsDefaultOutput;

    /** 低インプットレイテンシ。 */
    private double mDefaultLowInputLatency;

    /** 高インプットレイテンシ。 */
    private double mDefaultHighInputLatency;

    /** 低アウトプットレイテンシ。 */
    private double mDefaultLowOutputLatency;

    /** 高アウトプットレイテンシ。 */
    private double mDefaultHighOutputLatency;

    /**
     * コンストラクタ。
     * <p>
     * {@link PortAudio#initialize()} が済んでいなければならない点に注意すること。
     * </p>
     *
     * @param index デバイスインデックス。
     * @param isInDefault インプットのデフォルトデバイスか。
     * @param isOutDefault アウトプットのデフォルトデバイスか。
     */
    PaDescription(int index, boolean isInDefault, boolean isOutDefault) {
        // Looks the device up by index, then uses its hostApi index to fetch the host API info.
        // The index must be a valid PortAudio device index, and PortAudio must already be
        // initialized.
        final DeviceInfo di = PortAudio.getDeviceInfo(index);
        final HostApiInfo api = PortAudio.getHostApiInfo(di.hostApi);

        mDeviceIndex = index;
        mDeviceName = di.name;
        mVersion = di.version;
        mHostApiRaw = api.type;
        // The raw type is kept alongside the mapped value so toString can show the native number
        // next to the short name.
        mHostApi = PaHostApi.fromNativeValue(mHostApiRaw);
        // PortAudio reports the rate as a double, and the cast truncates any fraction, so 44100.0
        // becomes 44100.
        mDefaultSampleRate = (int) di.defaultSampleRate;
        mMaxInputChannels = di.maxInputChannels;
        mMaxOutputChannels = di.maxOutputChannels;
        mIsDefaultInput = isInDefault;
        mIsDefaultOutput = isOutDefault;
        mDefaultLowInputLatency = di.defaultLowInputLatency;
        mDefaultHighInputLatency = di.defaultHighInputLatency;
        mDefaultLowOutputLatency = di.defaultLowOutputLatency;
        mDefaultHighOutputLatency = di.defaultHighOutputLatency;
    }

    @Override
    public ArchitectureType getArchitectureType() {
        return ArchitectureType.PORT_AUDIO;
    }

    @Override
    public String getDeviceName() {
        return mDeviceName;
    }

    @Override
    public String getPresentationName() {
        // For the name Speakers and the host API short name abc, this yields "PortAudio -
        // Speakers(abc)".
        return "PortAudio - %s(%s)".formatted(mDeviceName, mHostApi.shortName);
    }

    @Override
    public int getRecommendLevel() {
        return mHostApi.recommendLevel;
    }

    @Override
    public int getDefaultSampleRate() {
        return mDefaultSampleRate;
    }

    @Override
    public int getMaxInputChannels() {
        return mMaxInputChannels;
    }

    @Override
    public int getMaxOutputChannels() {
        return mMaxOutputChannels;
    }

    @Override
    public boolean isDefaultInput() {
        return mIsDefaultInput;
    }

    @Override
    public boolean isDefaultOutput() {
        return mIsDefaultOutput;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("index=").append(mDeviceIndex);
        sb.append(", name=").append(mDeviceName);
        sb.append(", version=").append(mVersion);
        sb.append(", hostApi=").append(mHostApi.shortName).append("(").append(mHostApiRaw).append(")");
        sb.append(", defaultSampleRate=").append(mDefaultSampleRate);

        sb.append(", input=");
        // When canInput() is false, the whole input block is replaced by N/A, so latency and
        // channel values appear only for sides canInput() accepts.
        if (!canInput()) {
            sb.append("N/A");
        } else {
            sb.append("{");
            sb.append("defaultDevice=").append(mIsDefaultInput);
            // Prints the latency range as low-high, for example 0.01-0.1.
            sb.append(", defaultLatency=").append(mDefaultLowInputLatency).append("-").append(mDefaultHighInputLatency);
            sb.append(", maxChannels=").append(mMaxInputChannels);
            sb.append("}");
        }

        sb.append(", output=");
        // Mirrors the input branch but uses canOutput() and the output fields.
        if (!canOutput()) {
            sb.append("N/A");
        } else {
            sb.append("{");
            sb.append("defaultDevice=").append(mIsDefaultOutput);
            sb.append(", defaultLatency=").append(mDefaultLowOutputLatency).append("-").append(mDefaultHighOutputLatency);
            sb.append(", maxChannels=").append(mMaxOutputChannels);
            sb.append("}");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * デバイスインデックスを取得する。
     *
     * @return デバイスインデックス。
     */
    int getDeviceIndex() {
        // This is the index into PortAudio's device list that PaArchitecture.listDevices passed
        // in.
        return mDeviceIndex;
    }

    /**
     * 低アウトプットレイテンシを取得する。
     *
     * @return 低アウトプットレイテンシ。
     */
    double getDefaultLowOutputLatency() {
        // Returns the value copied from DeviceInfo at construction; no fresh query is made.
        return mDefaultLowOutputLatency;
    }

}
