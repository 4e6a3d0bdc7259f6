/*
 * Plays a chart against the system clock. The public control methods only enqueue closures on a
 * concurrent queue, and update drains that queue on the sequencer thread, then advances playback.
 * State and position are volatile, so getters on other threads see values that have already been
 * applied. Position is computed from a base nanoTime and base position that startClock records.
 * advance fires onPoint in order for each point whose time is at or before the position, and
 * switches to COMPLETED once the duration is reached.
 */
package com.brarivo.lib.bms.bemusic;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 譜面を実時間で再生するシーケンサーの基底クラスです。
 * <p>play/pause/resume/stop/setPosition は任意のスレッドから呼べます。要求は順に溜められ、
 * シーケンサーのスレッドが定期的に呼ぶ{@link #update()}の中で適用されるため、全てのフックはそのスレッドで呼ばれます。
 * 状態の参照メソッドは適用済みの状態を返します。</p>
 * <p>play は停止中のみ、resume は一時停止中のみ有効です。終端到達後は停止するか、再生位置を戻すと一時停止中になります。</p>
 */
public abstract class BeMusicSequencer {
    /** 再生状態 */
    private enum State {
        /** 停止中 */
        STOPPED,
        /** 再生中 */
        PLAYING,
        /** 一時停止中 */
        PAUSED,
        /** 終端到達 */
        COMPLETED,
    }

    /** 譜面 */
    private final BeMusicChart mChart;
    /** 再生時間 */
    private final double mDuration;
    /** 未適用の要求 */
    private final Queue<Runnable> mRequests = new ConcurrentLinkedQueue<>();
    /** 再生状態 */
    private volatile State mState = State.STOPPED;
    /** 再生位置 */
    private volatile double mPosition = 0.0;
    /** 次に通過する楽曲位置のインデックス */
    private int mNextIndex = 0;
    /** 再生位置を計る基準時刻 */
    private long mBaseNanos;
    /** 基準時刻の再生位置 */
    private double mBasePosition;

    /**
     * シーケンサーを生成します。
     * @param chart 譜面
     * @param duration 再生時間(秒)
     */
    protected BeMusicSequencer(BeMusicChart chart, double duration) {
        mChart = chart;
        mDuration = duration;
    }

    /** 停止中の場合、現在の再生位置から再生を開始します。 */
    public void play() {
        // The state check runs when update applies the request, not when play is called, so play()
        // followed by stop() before an update ends stopped.
        mRequests.add(() -> {
            if (mState == State.STOPPED) {
                // The clock is rebased before PLAYING is set, so the first advance measures from
                // now rather than from a stale base.
                startClock();
                mState = State.PLAYING;
                onPlay();
            }
        });
    }

    /** 再生中の場合、一時停止します。 */
    public void pause() {
        mRequests.add(() -> {
            if (mState == State.PLAYING) {
                // Time is advanced up to the pause first; if that reaches the end, advance sets
                // COMPLETED and the second check skips PAUSED.
                advance();
                if (mState == State.PLAYING) {
                    mState = State.PAUSED;
                    onPause();
                }
            }
        });
    }

    /** 一時停止中の場合、再生を再開します。 */
    public void resume() {
        mRequests.add(() -> {
            if (mState == State.PAUSED) {
                // Rebasing drops the paused interval; paused at 10.0 s for 5 s, a stale base would
                // jump the position to 15 s.
                startClock();
                mState = State.PLAYING;
                onResume();
            }
        });
    }

    /** 停止し、再生位置を先頭に戻します。 */
    public void stop() {
        // There is no state check, so stop applies from any state.
        mRequests.add(() -> {
            mState = State.STOPPED;
            mPosition = 0.0;
            // Resetting the index makes points from the start fire again on the next play.
            mNextIndex = 0;
            onStop();
        });
    }

    /**
     * 再生位置を変更します。再生状態は変わりません(終端到達後は一時停止中になります)。
     * <p>新しい位置以前の楽曲位置は通過済みとし、{@link #onPoint}は呼びません。</p>
     * @param position 再生位置(秒、0から再生時間の範囲に丸める)
     */
    public void setPosition(double position) {
        mRequests.add(() -> {
            double oldPosition = mPosition;
            // Clamps the position, for example -3 to 0 and anything above the duration to the
            // duration.
            double newPosition = Math.min(mDuration, Math.max(0.0, position));
            mPosition = newPosition;
            // Adding 1 makes the point that floorPointOf returns, and every earlier point, count
            // as passed, so onPoint skips them.
            mNextIndex = mChart.floorPointOf(newPosition) + 1;
            // Rebasing lets a playing sequencer continue from the new position.
            startClock();
            // Seeking to exactly the duration keeps COMPLETED.
            if ((mState == State.COMPLETED) && (newPosition < mDuration)) {
                mState = State.PAUSED;
            }
            onSeek(oldPosition);
        });
    }

    /** @return 再生位置(秒) */
    public double getPosition() {
        return mPosition;
    }

    /** @return 再生時間(秒) */
    public double getDuration() {
        return mDuration;
    }

    /** @return 再生中の場合true */
    public boolean isPlaying() {
        return mState == State.PLAYING;
    }

    /** @return 停止中の場合true */
    public boolean isStopped() {
        return mState == State.STOPPED;
    }

    /** @return 一時停止中の場合true */
    public boolean isPausing() {
        return mState == State.PAUSED;
    }

    /** @return 終端に到達した場合true */
    public boolean isCompleted() {
        return mState == State.COMPLETED;
    }

    /**
     * 溜まった要求を順に適用し、再生中は経過時間だけ再生位置を進めて、通過した楽曲位置ごとに{@link #onPoint}を、
     * 終端に到達したら{@link #onComplete()}を呼びます。最後に毎回{@link #onUpdate()}を呼びます。
     * シーケンサーのスレッドから定期的に呼んでください。
     */
    public void update() {
        // Polls until the queue is empty, so requests added during the drain also run in this
        // call.
        for (Runnable request; (request = mRequests.poll()) != null;) {
            request.run();
        }
        if (mState == State.PLAYING) {
            advance();
        }
        onUpdate();
    }

    /**
     * 再生位置を現在時刻まで進めます。
     */
    private void advance() {
        // With base 2.0 s and 1.5e9 ns elapsed, the position is 3.5 s.
        double position = mBasePosition + (System.nanoTime() - mBaseNanos) / 1_000_000_000.0;
        mPosition = Math.min(position, mDuration);
        int count = mChart.getPointCount();
        // The <= comparison fires a point that lies exactly at the position, and several points
        // passed in one update fire in chart order.
        while ((mNextIndex < count) && (mChart.getPoint(mNextIndex).getTime() <= mPosition)) {
            onPoint(mNextIndex, mChart.getPoint(mNextIndex));
            mNextIndex++;
        }
        // This compares the unclamped position; onComplete fires once because the state leaves
        // PLAYING, so update stops calling advance.
        if (position >= mDuration) {
            mState = State.COMPLETED;
            onComplete();
        }
    }

    /**
     * 現在の再生位置を経過時間の基準にします。
     */
    private void startClock() {
        // advance reads this pair together, so both must be set at the same moment.
        mBaseNanos = System.nanoTime();
        mBasePosition = mPosition;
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

    /** 停止時に呼ばれます。再生位置は0です。 */
    protected void onStop() {
    }

    /** 終端到達時に呼ばれます。再生位置は再生時間のままです。 */
    protected void onComplete() {
    }

    /** update() の最後に毎回呼ばれます。 */
    protected void onUpdate() {
    }

    /**
     * 再生位置の変更後に呼ばれます。{@link #getPosition()}は新しい位置を返します。
     * @param oldPosition 変更前の再生位置(秒)
     */
    protected void onSeek(double oldPosition) {
    }

    /**
     * 楽曲位置の通過時に、譜面の順に呼ばれます。
     * @param index 楽曲位置のインデックス
     * @param point 楽曲位置
     */
    protected void onPoint(int index, BeMusicPoint point) {
    }
}
