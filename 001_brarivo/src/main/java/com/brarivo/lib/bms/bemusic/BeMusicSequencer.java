package com.brarivo.lib.bms.bemusic;

/**
 * 譜面を実時間で再生するシーケンサーの基底クラスです。
 * <p>play/pause/resume/stop/setPosition は任意のスレッドから呼べ、要求は順に溜められて、
 * シーケンサーのスレッドが呼ぶ{@link #update()}の中で適用されます。全てのフックはそのスレッドで呼ばれます。</p>
 */
public abstract class BeMusicSequencer {
    /** 譜面 */
    private final BeMusicChart mChart;
    /** 再生時間 */
    private final double mDuration;

    /**
     * シーケンサーを生成します。
     * @param chart 譜面
     * @param duration 再生時間(秒)
     */
    protected BeMusicSequencer(BeMusicChart chart, double duration) {
        mChart = chart;
        mDuration = duration;
    }

    /** 停止状態から再生を開始します。 */
    public void play() {
    }

    /** 再生を一時停止します。 */
    public void pause() {
    }

    /** 一時停止から再生を再開します。 */
    public void resume() {
    }

    /** 停止し、再生位置を先頭に戻します。 */
    public void stop() {
    }

    /**
     * 再生位置を変更します。
     * @param position 再生位置(秒)
     */
    public void setPosition(double position) {
    }

    /** @return 再生位置(秒) */
    public double getPosition() {
        return 0.0;
    }

    /** @return 再生時間(秒) */
    public double getDuration() {
        return mDuration;
    }

    /** @return 再生中の場合true */
    public boolean isPlaying() {
        return false;
    }

    /** @return 停止中の場合true */
    public boolean isStopped() {
        return true;
    }

    /** @return 一時停止中の場合true */
    public boolean isPausing() {
        return false;
    }

    /** @return 終端に到達した場合true */
    public boolean isCompleted() {
        return false;
    }

    /** 要求を適用し、再生位置を進めます。シーケンサーのスレッドから定期的に呼びます。 */
    public void update() {
    }

    /** 再生開始時に呼ばれます。 */
    protected void onPlay() {
    }

    /** 一時停止時に呼ばれます。 */
    protected void onPause() {
    }

    /** 再生再開時に呼ばれます。 */
    protected void onResume() {
    }

    /** 停止時に呼ばれます。 */
    protected void onStop() {
    }

    /** 終端到達時に呼ばれます。 */
    protected void onComplete() {
    }

    /** update() ごとに呼ばれます。 */
    protected void onUpdate() {
    }

    /**
     * 再生位置の変更後に呼ばれます。
     * @param oldPosition 変更前の再生位置(秒)
     */
    protected void onSeek(double oldPosition) {
    }

    /**
     * 楽曲位置の通過時に呼ばれます。
     * @param index 楽曲位置のインデックス
     * @param point 楽曲位置
     */
    protected void onPoint(int index, BeMusicPoint point) {
    }
}
