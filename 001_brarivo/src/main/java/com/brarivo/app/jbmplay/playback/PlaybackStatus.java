package com.brarivo.app.jbmplay.playback;

/**
 * 再生状態を表す定義です。<br>
 *
 */
public enum PlaybackStatus {
    /** 再生中 */
    PLAY,

    /** 一時停止中 */
    PAUSE,

    /** 停止中 */
    STOP
}
