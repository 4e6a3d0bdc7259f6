package com.brarivo.app.jbmplay.audio;

import java.io.IOException;
import java.nio.ShortBuffer;

/**
 * 「{@link AudioDevice#loadSound}のロード共通処理」要素を抜き出したものの参照型。<br>
 * ソースタイプ毎に一つロード処理クラスを作成する。
 *
 * @param <T> ソースタイプ
 */
@FunctionalInterface
public interface SoundLoader<T> {

    /**
     * 音声をロードする。<br>
     * チャンネル数は{@link AudioDevice#getChannels()}に準じる。
     * @param device AudioDevice
     * @param source ソース
     * @return ロードした音声データ
     * @throws IOException I/O例外
     */
    ShortBuffer load(AudioDevice device, T source) throws IOException;
}
