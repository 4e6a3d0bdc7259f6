package com.brarivo.app.jbmplay.audio;

import com.brarivo.lib.util.Disposable;

/**
 * 音声バッファ。<br>
 * メモリ上に読み込んだ音声データを保持する。
 */
public interface SoundBuffer extends Disposable {

    /**
     * サンプルレートを返却する。
     * @return サンプルレート
     */
    int getSampleRate();

    /**
     * チャンネル数を返却する。
     * @return チャンネル数
     */
    int getChannels();

    /**
     * 1秒あたりのフレーム数を返却する。<br>
     * 例えば、サンプリングレートが44100でチャンネル数が2の場合「88200」が返る。
     * @return フレーム数
     */
    int getFrameRate();

    /**
     * サンプル数（フレーム数×チャンネル数）を返却する。
     * @return サンプル数（フレーム数×チャンネル数）
     */
    int getSampleCount();

    /**
     * フレーム数（サンプル数÷チャンネル数）を返却する。
     * @return フレーム数（サンプル数÷チャンネル数）
     */
    int getFrameCount();

    /**
     * 音声の時間を返却する。
     * @return 時間（秒）
     */
    double getDuration();

    /**
     * 指定した再生IDの再生位置を返却する。
     * @param playbackId 再生ID
     * @return 再生位置
     */
    double getPosition(long playbackId);

    /**
     * 指定した再生IDの音量を返却する。
     * @param playbackId 再生ID
     * @return 音量
     */
    float getVolume(long playbackId);

    /**
     * 指定した再生IDの音量を設定する。
     * @param playbackId 再生ID
     * @param volume 音量。{@value AudioSystem#MIN_VOLUME}未満または{@value AudioSystem#MAX_VOLUME}超過を指定した場合、自動的にクランプする
     */
    void setVolume(long playbackId, float volume);

    /**
     * 指定した再生IDのピッチ値を返却する。
     * @param playbackId 再生ID
     * @return ピッチ値
     */
    float getPitch(long playbackId);

    /**
     * 指定した再生IDのピッチを設定する。
     * @param playbackId 再生ID
     * @param pitch ピッチ。{@value AudioSystem#MIN_PITCH}未満または{@value AudioSystem#MAX_PITCH}超過を指定した場合、自動的にクランプする
     */
    void setPitch(long playbackId, float pitch);

    /**
     * 指定した位置から再生を開始する。<br>
     * 再生IDは0にはならない。再生IDについては{@link SoundBuffer}単位のユニークとなる。<br>
     * {@link #stop()}、もしくは{@link #stop(long)}が成功した場合、再生IDは廃棄される。
     * @param start 最初に再生する位置
     * @param volume ベースの音量。{@value AudioSystem#MIN_VOLUME}未満または{@value AudioSystem#MAX_VOLUME}超過を指定した場合、自動的にクランプする
     * @param pitch ベースのピッチ。{@value AudioSystem#MIN_PITCH}未満または{@value AudioSystem#MAX_PITCH}超過を指定した場合、自動的にクランプする
     * @param loop ループ再生か否か
     * @return 再生ID。サウンドの再生に失敗した場合は 0 を返す
     */
    long play(double start, float volume, float pitch, boolean loop);

    /**
     * 指定した位置から再生を開始する。再生IDについては{@link #play(double, float, float, boolean)}を参照のこと。
     * @param start 最初に再生する位置
     * @param volume ベースの音量。{@value AudioSystem#MIN_VOLUME}未満または{@value AudioSystem#MAX_VOLUME}超過を指定した場合、自動的にクランプする
     * @param pitch ベースのピッチ。{@value AudioSystem#MIN_PITCH}未満または{@value AudioSystem#MAX_PITCH}超過を指定した場合、自動的にクランプする
     * @return 再生ID。サウンドの再生に失敗した場合は 0 を返す
     */
    default long play(double start, float volume, float pitch) {
        // Leaves loop off; the other play and loop overloads all route to the four-argument play
        // with volume and pitch at 1.0 unless given.
        return this.play(start, volume, pitch, false);
    }

    /**
     * 指定した位置から再生を開始する。再生IDについては{@link #play(double, float, float, boolean)}を参照のこと。
     * @param start 最初に再生する位置
     * @param volume ベースの音量。{@value AudioSystem#MIN_VOLUME}未満または{@value AudioSystem#MAX_VOLUME}超過を指定した場合、自動的にクランプする
     * @return 再生ID。サウンドの再生に失敗した場合は 0 を返す
     */
    default long play(double start, float volume) {
        return this.play(start, volume, 1.0f, false);
    }

    /**
     * 指定した位置から再生を開始する（ベース音量1.0、ピッチ1.0）。再生IDについては{@link #play(double, float, float, boolean)}を参照のこと。
     * @param start 最初に再生する位置
     * @return 再生ID。サウンドの再生に失敗した場合は 0 を返す
     */
    default long play(double start) {
        return this.play(start, 1.0f, 1.0f, false);
    }

    /**
     * 0地点から再生を開始する（ベース音量1.0、ピッチ1.0）。再生IDについては{@link #play(double, float, float, boolean)}を参照のこと。
     * @return 再生ID。サウンドの再生に失敗した場合は 0 を返す
     */
    default long play() {
        return this.play(0.0, 1.0f, 1.0f, false);
    }

    /**
     * 指定した位置からループ再生を開始する。再生IDについては{@link #play(double, float, float, boolean)}を参照のこと。
     * @param start 最初に再生する位置
     * @param volume ベースの音量。{@value AudioSystem#MIN_VOLUME}未満または{@value AudioSystem#MAX_VOLUME}超過を指定した場合、自動的にクランプする
     * @param pitch ベースのピッチ。{@value AudioSystem#MIN_PITCH}未満または{@value AudioSystem#MAX_PITCH}超過を指定した場合、自動的にクランプする
     * @return 再生ID。サウンドの再生に失敗した場合は 0 を返す
     */
    default long loop(double start, float volume, float pitch) {
        return this.play(start, volume, pitch, true);
    }

    /**
     * 指定した位置からループ再生を開始する。再生IDについては{@link #play(double, float, float, boolean)}を参照のこと。
     * @param start 最初に再生する位置
     * @param volume ベースの音量。{@value AudioSystem#MIN_VOLUME}未満または{@value AudioSystem#MAX_VOLUME}超過を指定した場合、自動的にクランプする
     * @return 再生ID。サウンドの再生に失敗した場合は 0 を返す
     */
    default long loop(double start, float volume) {
        return this.play(start, volume, 1.0f, true);
    }

    /**
     * 指定した位置からループ再生を開始する（ベース音量1.0、ピッチ1.0）。再生IDについては{@link #play(double, float, float, boolean)}を参照のこと。
     * @param start 最初に再生する位置
     * @return 再生ID。サウンドの再生に失敗した場合は 0 を返す
     */
    default long loop(double start) {
        return this.play(start, 1.0f, 1.0f, true);
    }

    /**
     * 0地点からループ再生を開始する（ベース音量1.0、ピッチ1.0）。再生IDについては{@link #play(double, float, float, boolean)}を参照のこと。
     * @return 再生ID。サウンドの再生に失敗した場合は 0 を返す
     */
    default long loop() {
        return this.play(0.0, 1.0f, 1.0f, true);
    }

    /**
     * このサウンドの再生を一時停止する。<br>
     * {@link #resume()}を呼ぶことによって同じ位置から再開する。
     */
    void pause();

    /**
     * 指定の再生IDの一時停止を行う。動作については{@link #pause()}を参照のこと。
     * @param playbackId 再生ID
     */
    void pause(long playbackId);

    /**
     * このサウンドの再生の再開を行う。<br>
     * {@link #pause()}による一時停止から再開する。停止状態からは再開はされない。
     */
    void resume();

    /**
     * 指定の再生IDの再開を行う。動作については{@link #resume()}を参照のこと。
     * @param playbackId 再生ID
     */
    void resume(long playbackId);

    /**
     * このサウンドの全ての再生を停止する。
     */
    void stop();

    /**
     * このサウンドの指定の再生を停止する。<br>
     * @param playbackId 再生ID
     */
    void stop(long playbackId);

    /**
     * 本バッファから部分バッファを新規作成して返却する。<br>
     * <em>start</em> から <em>length</em> 秒分のサブバッファを作成する。
     * @param start 新バッファの開始位置（秒）
     * @param length 新バッファの長さ（秒）
     * @return 新規の部分バッファ
     */
    SoundBuffer subBuffer(double start, double length);

    /**
     * 本バッファの指定位置から末尾までの部分バッファを新規作成して返却する。<br>
     * 動作は{@link #subBuffer(double, double)}を参照のこと。
     * @param start 新バッファの開始位置
     * @return 新規の部分バッファ
     * @see #subBuffer(double, double)
     */
    default SoundBuffer subBuffer(double start) {
        // Length is the rest of the buffer in seconds: with a duration of 3.0 and a start of 1.0,
        // the length is 2.0.
        return this.subBuffer(start, this.getDuration() - start);
    }

    /**
     * 本バッファを複製して新規バッファを作成して返却する。<br>
     * 動作は{@link #subBuffer(double, double)}を参照のこと。
     * @return 複製バッファ
     * @see #subBuffer(double, double)
     */
    default SoundBuffer duplicate() {
        // A duplicate is a sub-buffer covering the whole duration starting at 0.0, so it follows
        // whatever rules subBuffer applies.
        return this.subBuffer(0.0, this.getDuration());
    }
}
