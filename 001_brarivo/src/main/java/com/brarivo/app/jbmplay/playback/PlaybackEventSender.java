package com.brarivo.app.jbmplay.playback;

import java.util.function.Consumer;

/**
 * BMS再生イベント送信を行うインターフェースです。
 *
 */
@FunctionalInterface
public interface PlaybackEventSender {
    /**
     * 再生イベントを送信します。
     * @param handler イベントハンドラ呼び出し動作
     */
    void sendPlaybackEvent(Consumer<PlaybackEventHandler> handler);
}
