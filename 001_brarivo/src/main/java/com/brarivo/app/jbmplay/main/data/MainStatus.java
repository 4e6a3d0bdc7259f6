package com.brarivo.app.jbmplay.main.data;

import com.brarivo.app.jbmplay.playback.PlaybackStatus;

/**
 * <p>メインステータス。</p>
 *
 */
public enum MainStatus {
    /** ニュートラル */
    NEUTRAL(false, false, true, false, true),
    /** ロード中 */
    LOADING(false, false, false, false, false),
    /** 演奏中 */
    PLAYING(true, true, true, true, true),
    /** 一時停止中*/
    PAUSING(true, true, true, true, true),
    /** 演奏停止中 */
    STOPPED(true, true, true, true, true),
    /**
     * The constructor arguments follow the field order: isLoaded, canPlaybackControl, canOpen,
     * canClose, canAppSettings. Only LOADING forbids opening and settings changes.
     */
    ;

    /** 譜面がロードされている */
    public final boolean isLoaded;
    /** 演奏コントロール可能 */
    public final boolean canPlaybackControl;
    /** 譜面ロード可能 */
    public final boolean canOpen;
    /** 譜面クローズ可能 */
    public final boolean canClose;
    /** アプリケーション設定変更可能 */
    public final boolean canAppSettings;

    /**
     * コンストラクタ。
     * @param isLoaded {@link #isLoaded}
     * @param canPlaybackControl {@link #canPlaybackControl}
     * @param canOpen {@link #canOpen}
     * @param canClose {@link #canClose}
     * @param canAppSettings {@link #canAppSettings}
     */
    private MainStatus(
            boolean isLoaded, boolean canPlaybackControl, boolean canOpen, boolean canClose, boolean canAppSettings) {
        this.isLoaded = isLoaded;
        this.canPlaybackControl = canPlaybackControl;
        this.canOpen = canOpen;
        this.canClose = canClose;
        this.canAppSettings = canAppSettings;
    }

    /**
     * 演奏中状態の判定を行う。
     * @return 演奏中状態の場合はtrue
     */
    public boolean isPlaying() {
        return (this == PLAYING);
    }

    /**
     * <p>プレイバックコンテキストのステータスから、メインステータスに変換する。</p>
     *
     * @param playbackStatus プレイバックステータス
     * @return メインステータス
     */
    public static MainStatus fromPlaybackStatus(PlaybackStatus playbackStatus) {
        switch (playbackStatus) {
            case PLAY:  return MainStatus.PLAYING;
            case PAUSE: return MainStatus.PAUSING;
            case STOP:  return MainStatus.STOPPED;
            // Any playback status other than PLAY or PAUSE maps to STOPPED. A null argument throws
            // from the switch.
            default:    return MainStatus.STOPPED;
        }
    }
}
