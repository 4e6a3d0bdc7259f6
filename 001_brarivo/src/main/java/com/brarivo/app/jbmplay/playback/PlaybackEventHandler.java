package com.brarivo.app.jbmplay.playback;

import com.brarivo.app.jbmplay.content.LoadResult;

/**
 * BMSプレイヤー再生イベントリスナインターフェイスです。<br>
 *
 */
public interface PlaybackEventHandler {
    /**
     * 現在の選択BMSがアンロードされたときのイベント処理を行います。
     */
    public abstract void onBmsUnloaded();

    /**
     * 現在の選択BMSのロード進捗更新時のイベント処理を行います。
     * <pre class="mfm">
     * このメソッドはBMSがロードされている間、定期的に呼び出されます。
     * このメソッドが呼び出された時点で控えているメッセージは、onBmsLoadCompleteハンドラよりも前に送信されます。
     * </pre>
     * @param progress 進捗フラクション(0.0～1.0)
     */
    public abstract void onBmsLoadingProgress(double progress);

    /**
     * 現在の選択BMSがロード完了したときのイベント処理を行います。
     * @param result ロード結果
     * @param err 例外（発生しなかった場合null）
     */
    public abstract void onBmsLoadComplete(LoadResult result, Throwable err);

    /**
     * 再生状態が変更されたときの処理を行います。
     * @param prevState 以前の再生状態
     * @param state 変更後の再生状態
     */
    public abstract void onBmsPlaybackStatusChanged(PlaybackStatus prevState, PlaybackStatus state);

    /**
     * シークの完了時の処理を行います。<br>
     * 再生位置が有効値ではない場合、このイベントハンドラは呼び出されません。
     * @param requestedPos 要求した再生位置
     * @param seekedPos シーク後の再生位置。要求した再生位置と異なる場合があります。
     */
    public abstract void onBmsSeekComplete(double requestedPos, double seekedPos);

    /**
     * 曲の再生が最後まで完了したときの処理を行います。
     */
    public abstract void onBmsPlaybackComplete();
}
