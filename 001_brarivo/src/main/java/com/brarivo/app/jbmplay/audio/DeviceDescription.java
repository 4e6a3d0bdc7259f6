package com.brarivo.app.jbmplay.audio;

/**
 * 音声デバイスの説明クラス。<br>
 * デバイス選択画面の初期化に用いる。
 */
public interface DeviceDescription {

    /**
     * アーキテクチャ種別を返却する。
     * @return アーキテクチャ種別
     */
    ArchitectureType getArchitectureType();

    /**
     * 内部的なデバイス名を返却する。
     * @return デバイス名
     */
    String getDeviceName();

    /**
     * デバイスの表示名を返却する。
     * @return デバイス表示名
     */
    String getPresentationName();

    /**
     * 推奨評価レベルを取得する。
     * 値が大きい程推奨レベルが高いことを意味する。レベル自体に意味はなく、大小比較のみに使用可能。
     * {@link AudioSystem#MIN_USEFUL_RECOMMEND_LEVEL}が推奨レベル下限値。
     * @return 推奨評価レベル
     */
    int getRecommendLevel();

    /**
     * デフォルトのサンプルレートを取得する。
     * @return デフォルトのサンプルレート
     */
    int getDefaultSampleRate();

    /**
     * 最大入力チャンネル数を取得する。
     * @return 最大入力チャンネル数
     */
    int getMaxInputChannels();

    /**
     * 最大出力チャンネル数を取得する。
     * @return 最大出力チャンネル数
     */
    int getMaxOutputChannels();

    /**
     * 既定の入力デバイスか否かを取得する。
     * @return 既定の入力デバイスか否か
     */
    boolean isDefaultInput();

    /**
     * 既定の出力デバイスか否かを取得する。
     * @return 既定の出力デバイスか否か
     */
    boolean isDefaultOutput();

    /**
     * 使用可能デバイスとみなせるか否かを取得する。
     * @return 使用可能デバイスとみなせるか否か
     */
    default boolean isUseful() {
        // Level 0 counts as usable; any negative level marks the device as not usable.
        return getRecommendLevel() >= AudioSystem.MIN_USEFUL_RECOMMEND_LEVEL;
    }

    /**
     * 入力が可能であるか否かを取得する。
     * @return 入力が可能であるか否か
     */
    default boolean canInput() {
        // A device with zero input channels cannot input; a negative count also reads as no input.
        return getMaxInputChannels() > 0;
    }

    /**
     * 出力が可能であるか否かを取得する。
     * @return 出力が可能であるか否か
     */
    default boolean canOutput() {
        // Same rule for output: at least one output channel is required.
        return getMaxOutputChannels() > 0;
    }
}
