/*
 * Drives a video material on a worker thread that acts on seek and advance requests posted by
 * other threads. Each request is held as a position in milliseconds in an AtomicLong, where -1
 * means nothing is pending; posting overwrites any earlier pending value, so only the latest
 * request is acted on. On each pass the worker handles the seek request before the advance request
 * and sleeps 5 ms only when neither was pending. It stops on a material error or an interrupt, and
 * stop joins it so that start can be called again with a new material.
 */
package com.brarivo.app.jbmplay.playback;

import com.brarivo.app.jbmplay.material.VideoMaterial;
import com.brarivo.lib.logger.Log;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.DoubleConsumer;

/**
 * ビデオ再生処理を提供します。
 *
 */
public class VideoPlayer {
    /** シーク時に許容される再生位置ズレ範囲(秒) */
    private static final double ACCEPTABLE_DELAY = 2.0;

    /** ビデオマテリアル */
    private VideoMaterial mSource;

    /** 動画描画処理スレッド */
    private Thread mThread;

    /** シーク命令(ミリ秒単位再生位置) */
    private AtomicLong mRequireSeekMs;

    /** 時間調整命令(ミリ秒単位再生位置) */
    private AtomicLong mRequireAdvanceMs;

    /** 命令ポスト同期ロック */
    private Object mLockPost;

    /** シーク処理呼び出し関数 */
    private DoubleConsumer mProcessSeek;

    /** 時間調整処理呼び出し関数 */
    private DoubleConsumer mProcessAdvance;

    /**
     * コンストラクタ。
     */
    public VideoPlayer() {
        super();
        mRequireSeekMs = new AtomicLong();
        mRequireAdvanceMs = new AtomicLong();
        mLockPost = new Object();
        // The method references are created once here, so the worker loop does not build new ones
        // on every pass.
        mProcessSeek = this::processSeek;
        mProcessAdvance = this::processAdvance;
    }

    /**
     * ビデオマテリアルを指定し再生を開始します。
     * @param source ビデオマテリアル
     */
    public synchronized void start(VideoMaterial source) {
        Log.start();
        // A second start while a worker exists is ignored, together with its new source.
        if (Objects.isNull(mThread)) {
            mSource = source;
            // Clears requests left over from an earlier run so the new worker does not act on
            // them.
            mRequireSeekMs.set(-1L);
            mRequireAdvanceMs.set(-1L);
            mThread = new Thread(this::playerMain, "video-player");
            mThread.start();

        }
        Log.end();
    }

    /**
     * ビデオ再生を停止します。
     */
    public synchronized void stop() {
        Log.start();
        if (Objects.nonNull(mThread)) {
            // Waits for the worker to leave its loop; an interrupt of the calling thread during
            // the wait is swallowed, and mThread is cleared either way.
            try {
                mThread.interrupt();
                mThread.join();
            }
            catch (InterruptedException e) {
                // NOP
            }
            finally {
                mThread = null;
            }
        }
        Log.end();
    }

    /**
     * 任意位置へのシーク命令を送信します。
     * <pre class="tip">
     * このメソッドはポスト後すぐに制御が返ります(実際のシーク処理はスレッド内の別処理で行われます)。<br>
     * なお、本メソッドによるシークは、advanceメソッドによる命令よりも優先で処理されます。
     * </pre>
     * @param pos 再生位置(秒単位)
     */
    public synchronized void postSeek(double pos) {
        synchronized (mLockPost) {
            Log.start("pos=%.3f", pos);
            // For example, 12.3456 s is stored as 12345 ms, dropping the fraction of a
            // millisecond; a negative position gives a negative value, which the worker treats as
            // no request.
            mRequireSeekMs.set((long)(pos * 1000.0));
            // Cancels any pending advance, so an advance posted before this seek is dropped.
            mRequireAdvanceMs.set(-1L);
            Log.end();
        }
    }

    /**
     * 現在の再生位置から任意の位置まで時間を進める命令を送信します。<br>
     * <pre class="tip">
     * このメソッドはポスト後すぐに制御が返ります(実際の時間調整処理はスレッド内の別処理で行われます)。<br>
     * <br>
     * なお、本メソッドによる時間調整は、シーク命令よりも優先度が低くなります。<br>
     * <br>
     * 指定位置と現在の再生位置の差が{@value #ACCEPTABLE_DELAY}秒以内の場合は指定位置まで再生を進めます。
     * 差が{@value #ACCEPTABLE_DELAY}秒を超える場合は、指定位置へシーク処理が行われます。
     * </pre>
     * @param pos 再生位置(秒単位)
     */
    public synchronized void postAdvance(double pos) {
        synchronized (mLockPost) {
            // Does not clear a pending seek; both can be pending at once, and the seek runs first
            // on the next pass.
            mRequireAdvanceMs.set((long)(pos * 1000.0));
        }
    }

    /**
     * ビデオ再生処理のメイン処理を行います。<br>
     * <em>本メソッドはスレッドのエントリポイントとして呼び出されることを前提とします。</em>
     */
    private void playerMain() {
        try {
            Log.start();
            while (true) {
                // マテリアルのエラーが発生している場合は処理停止
                if (mSource.isErrorOccurred()) {
                    String msg = mSource.getErrorMessage();
                    Log.warn("Stop video player: reason=Detected-error, message=%s", msg);
                    break;
                }

                // シーク処理、時間調整処理を優先度順に発動
                boolean processed = false;
                // Both are tried in the same pass, so a pending seek runs and then any pending
                // advance runs right after it.
                processed |= fireProcedure(mRequireSeekMs, mProcessSeek);
                processed |= fireProcedure(mRequireAdvanceMs, mProcessAdvance);

                // ビジーループ暴走防止
                try {
                    // The loop sleeps only when idle; after a processed request it goes straight
                    // to the next pass.
                    if (!processed) {
                        Thread.sleep(5);
                    }
                }
                catch (InterruptedException e) {
                    Log.debug("Stop video player: reason=Interrupted");
                    break;
                }
            }
        }
        catch (Exception e) {
            Log.stackTrace("Un-expected error", e);
        }
        finally {
            Log.end();
        }
    }

    /**
     * 各種引数データが有効値であれば、引数処理を発動します。
     * @param requestMs 引数データ(ミリ秒単位秒数)
     * @param procedure 処理
     * @return 処理発動された場合true
     */
    private boolean fireProcedure(AtomicLong requestMs, DoubleConsumer procedure) {
        // 処理対象存在を確認(-1(無効値)の場合はnullと同義)
        long timeMs = -1L;
        // getAndSet under mLockPost takes the request and marks it consumed in one step, so a post
        // cannot land between the read and the reset; the procedure then runs outside the lock, so
        // posting threads are not held up by it.
        synchronized (mLockPost) {
            // 処理対象が存在しない場合は何もせず終了
            if ((timeMs = requestMs.getAndSet(-1L)) < 0L) {
                return false;
            }
        }

        // 処理対象が存在すれば処理実行
        procedure.accept(timeMs / 1000.0);
        return true;
    }

    /**
     * シーク処理を行います。
     * @param pos 再生位置(秒単位)
     */
    private void processSeek(double pos) {
        Log.start("pos=%.3f", pos);

        // 再生位置が現在位置と同じなら処理しない
        double currentPos = mSource.getPosition();
        // The comparison is exact, so any difference, however small, leads to a seek.
        if (currentPos == pos) {
            Log.end("Skip because same position");
            return;
        }

        // 再生位置を変更
        mSource.seek(pos);

        Log.end("Seeked: require=%.3f, from=%.3f to=%.3f", pos, currentPos, mSource.getPosition());
    }

    /**
     * 時間調整処理を行います。
     * @param pos 再生位置(秒単位)
     */
    private void processAdvance(double pos) {
        // 指定位置が現在のマテリアル再生時間を超えていたらその時間にクランプする
        pos = Math.min(pos, mSource.getDuration());

        // 再生位置が現在位置以下なら処理しない
        double currentPos = mSource.getPosition();
        // For example, with the current position at 10.0: a target of 11.5 gives a delta of 1.5
        // and advances, a target of 13.0 gives 3.0 and seeks, and a target of 9.0 returns without
        // doing anything.
        double timeDelta = pos - currentPos;
        if (timeDelta <= 0.0) {
            return;
        }

        // A delta of exactly 2.0 seconds still advances rather than seeks.
        if (timeDelta > ACCEPTABLE_DELAY) {
            // 指定位置に離れすぎたバイアスがある場合はシーク
            int numAdvance = mSource.seek(pos);
            double seekedPos = mSource.getPosition();
            Log.end("Out of acceptable delay: require=%.3f, delay=%.3f, seekedPos=%.3f, numAdvance=%d", pos, timeDelta, seekedPos, numAdvance);
        }
        else {
            // 指定位置に許容範囲内の適度なバイアスがある場合は早送り
            mSource.advance(pos);
            mSource.getPosition();
        }
    }
}
