/*
 * Loads a BMS chart from an archive on a background loader thread, then builds a sequencer and
 * drives it from a dedicated sequencer thread that calls update in a loop. The public control
 * methods are synchronized and forward to the sequencer only when one exists, so calls made before
 * loading finishes do nothing. A one-permit semaphore coordinates teardown with the loader:
 * stopAllFunctions holds the permit while it interrupts and joins the threads, and the loader
 * publishes its sequencer only if it can take the permit at once. Results reach listeners through
 * the event sender as load-complete and unload events, and key sound choices are kept in fields so
 * that a sequencer created later receives them.
 */
package com.brarivo.app.jbmplay.playback;

import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.AppImplMeta;
import com.brarivo.app.jbmplay.content.ContentLoadException;
import com.brarivo.app.jbmplay.content.ContentLoader;
import com.brarivo.app.jbmplay.content.LoadResult;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.util.InfoLog;
import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.lib.archive.Archive;
import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.bms.BmsError;
import com.brarivo.lib.bms.bemusic.BeMusicNoteLayout;
import com.brarivo.lib.bms.bemusic.BeMusicStatistics;
import com.brarivo.lib.logger.Log;
import com.brarivo.lib.util.Disposable;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Semaphore;

/**
 * BmsPlayerは、BMSコンテンツの再生機構を提供します。
 *
 */
public class BmsPlayer implements Disposable {
    /** ローダースレッドの名前 */
    private static final String THREAD_NAME_LOADER = "playback-loader";

    /** シーケンサースレッドの名前 */
    private static final String THREAD_NAME_SEQUENCER = "playback-sequencer";

    /** シーケンサーの再生中のウェイト時間（ミリ秒） */
    private static final long SEQUENCER_WAIT_PLAYING_MS = 1L;

    /** シーケンサーの非再生中のウェイト時間（ミリ秒）*/
    private static final long SEQUENCER_WAIT_STOPPED_MS = 30L;

    /** NULL再生状態 */
    private static final PlaybackContext NULL_PLAYBACK = new PlaybackContext();

    /** BMSプレイヤー再生イベント送信オブジェクト */
    private PlaybackEventSender mSender;

    /** アーカイブパス */
    private Path mArchivePath;

    /** BMSパス */
    private Path mBmsPath;

    /** シーケンサー */
    private AppImplSequencer mSequencer;

    /** スイッチキー音 */
    private KeySound mKeySoundSw;

    /** スクラッチキー音 */
    private KeySound mKeySoundScr;

    /** ローダースレッド */
    private Thread mLoaderThread;

    /** シーケンサースレッド */
    private Thread mSequencerThread;

    /** BMS廃棄セマフォ */
    private Semaphore mSemDisposing;

    /**
     * コンストラクタ。
     * @param sender BMSプレイヤー再生イベント送信オブジェクト
     */
    public BmsPlayer(PlaybackEventSender sender) {
        mSender = sender;
        mArchivePath = null;
        mBmsPath = null;
        mSequencer = null;
        mKeySoundSw = KeySound.NONE;
        mKeySoundScr = KeySound.NONE;
        mLoaderThread = null;
        mSequencerThread = null;
        // One permit, held either by stopAllFunctions during teardown or by the loader while it
        // publishes a sequencer, so whichever holds it shuts the other out.
        mSemDisposing = new Semaphore(1);
    }

    /**
     * このBMSプレイヤーの現在の再生情報のスナップショットを取得します。
     * @param outPc 再生情報を格納する再生情報オブジェクト
     */
    public void snapshotPlayback(PlaybackContext outPc) {
        // With no sequencer (nothing loaded, still loading, or already disposed) the caller's
        // context is overwritten with a default-constructed PlaybackContext, so stale data is not
        // left in it.
        if (Objects.isNull(mSequencer)) {
            outPc.copyFrom(NULL_PLAYBACK);
        } else {
            mSequencer.snapshotPlayback(outPc);
        }
    }

    /**
     * オブジェクトを破棄します。
     */
    @Override
    public synchronized void dispose() {
        Log.start();
        // Stops the loader and sequencer threads but leaves mArchivePath and mBmsPath set and
        // sends no event, unlike unload.
        stopAllFunctions();
        Log.end();
    }

    /**
     * BMSをロードします。
     * このメソッドによるBMSのロードは非同期に処理されます。<br>
     * @param archive 対象BMSが存在するアーカイブ
     * @param bmsPath BMSファイルのアーカイブ内パス
     */
    public synchronized void load(Archive archive, Path bmsPath) {
        Log.start("archive=%s, bms=%s", archive.getPath(), bmsPath);

        // すでにBMSのロード中であれば処理しない
        if (Objects.nonNull(mLoaderThread) && mLoaderThread.isAlive()) {
            Log.error("Now executing an another loading: archive=%s, bms=%s", mArchivePath, mBmsPath);
            Log.end();
            return;
        }

        // いったんBMSをアンロードする
        unloadCore(false);

        // 対象BMSコンテンツをロード
        mArchivePath = archive.getPath();
        mBmsPath = bmsPath;
        mLoaderThread = new Thread(() -> loaderMain(archive), THREAD_NAME_LOADER);
        mLoaderThread.start();

        Log.end();
    }

    /**
     * BMSをアンロードします。
     */
    public synchronized void unload() {
        Log.start();
        // Passing true fires onBmsUnloaded even when nothing was loaded.
        unloadCore(true);
        Log.end();
    }

    /**
     * BMS再生を開始します。
     */
    public synchronized void play() {
        Log.start();
        Util.nonNullExec(mSequencer, s -> s.play());
        Log.end();
    }

    /**
     * BMS再生を一時停止します。
     */
    public synchronized void pause() {
        Log.start();
        Util.nonNullExec(mSequencer, s -> s.pause());
        Log.end();
    }

    /**
     * BMS再生を再開します。
     */
    public synchronized void resume() {
        Log.start();
        Util.nonNullExec(mSequencer, s -> s.resume());
        Log.end();
    }

    /**
     * BMS再生を停止し、再生位置を先頭に戻します。
     */
    public synchronized void stop() {
        Log.start();
        Util.nonNullExec(mSequencer, s -> s.stop());
        Log.end();
    }

    /**
     * 現在の再生位置を変更します。
     * @param position 再生位置（単位：秒）
     */
    public synchronized void seek(double position) {
        Log.start("position=%.3f", position);
        // The position is clamped to the range from 0 to the duration; for example, with a
        // duration of 120.0, seek(-3) becomes 0.0 and seek(150) becomes 120.0.
        Util.nonNullExecDouble(mSequencer, position, (s, p) -> s.setPosition(Math.min(s.getDuration(), Math.max(0.0, p))));
        Log.end();
    }

    /**
     * 現在の再生状態を取得します。
     * @return 再生状態
     */
    public synchronized PlaybackStatus getCurrentStatus() {
        // The sequencer's flags are tested in a fixed order: a completed song reports PAUSE rather
        // than STOP, and any state that matches none of them falls back to STOP.
        if (Objects.isNull(mSequencer)) {
            return PlaybackStatus.STOP;
        } else if (mSequencer.isPlaying()) {
            return PlaybackStatus.PLAY;
        } else if (mSequencer.isStopped()) {
            return PlaybackStatus.STOP;
        } else if (mSequencer.isPausing() || mSequencer.isCompleted()) {
            return PlaybackStatus.PAUSE;
        } else {
            return PlaybackStatus.STOP;
        }
    }

    /**
     * ノートの表示レイアウトを指定します。
     * @param layout ノートレイアウト
     */
    public synchronized void setNoteLayout(BeMusicNoteLayout layout) {
        Log.start();
        Util.nonNullExec(mSequencer, layout, (s, l) -> s.setNoteLayout(l));
        Log.end();
    }

    /**
     * キー音を指定します。
     * @param keySoundSw スイッチキー音
     * @param keySoundScr スクラッチキー音
     */
    public synchronized void setKeySound(KeySound keySoundSw, KeySound keySoundScr) {
        Log.start("sw=%s, scr=%s", keySoundSw.getType(), keySoundScr.getType());
        // Stored even when there is no sequencer, so that loaderMain can apply them to the
        // sequencer it builds later.
        mKeySoundSw = keySoundSw;
        mKeySoundScr = keySoundScr;
        Util.nonNullExec(mSequencer, s -> s.setKeySound(keySoundSw, keySoundScr));
        Log.end();
    }

    /**
     * Interrupts the thread and waits for it to end, then returns null so the caller clears its
     * field in the same assignment; the join blocks the calling thread, which holds the player's
     * monitor when called from a public method.
     */
    private static Thread stopThreadIfNeeded(Thread thread, String kind) throws InterruptedException {
        if (Objects.isNull(thread)) {
            Log.debug("%s thread is not running therefore skip stopping it", kind);
        } else {
            Log.debug("%s thread stopping...", kind);
            thread.interrupt();
            thread.join();
            Log.debug("%s thread stopped!", kind);
        }
        return null;
    }

    /**
     * プレイヤー内の稼働中の全機能を停止します。
     */
    private void stopAllFunctions() {
        try {
            // Blocks while the loader is publishing a sequencer, so teardown sees either no
            // sequencer thread yet or one that has already started.
            mSemDisposing.acquire();
            mLoaderThread = stopThreadIfNeeded(mLoaderThread, "Loader");
            // Interrupting the sequencer thread makes sequencerMain leave its loop and dispose the
            // sequencer on that thread.
            mSequencerThread = stopThreadIfNeeded(mSequencerThread, "Player");
        } catch (InterruptedException e) {
            Log.warn("BMS PLAYER COULD NOT STOP COMPLETELY BECAUSE INTERRUPTED!");
            return;
        } finally {
            mSemDisposing.release();
        }
    }

    /**
     * BMSアンロードを行います。
     * @param notifyEvent BMSアンロードイベントを通知するならtrue
     */
    private void unloadCore(boolean notifyEvent) {
        // NOTE:BMSがロードされている場合のみアンロードする
        if (Objects.isNull(mBmsPath)) {
            // mBmsPath acts as the loaded flag; it is set from the start of load, so a load that
            // is still running or that failed also counts as loaded here.
            Log.debug("Skip because BMS was not loaded");
        } else {
            // BMSプレイヤーの機能を全停止
            stopAllFunctions();

            // BMSアンロード情報出力
            InfoLog.out("Unloaded BMS");

            // プロパティ初期化
            mArchivePath = null;
            mBmsPath = null;
        }

        // BMSアンロードイベント発行
        if (notifyEvent) {
            // Sent whether or not anything was actually unloaded.
            mSender.sendPlaybackEvent(h -> h.onBmsUnloaded());
        }
    }

    /**
     * ローダースレッドのメイン処理を行います。
     */
    private void loaderMain(Archive archive) {
        try {
            // Runs on the loader thread and reads the paths that load set before starting it.
            Log.start("archive=%s, bms=%s", mArchivePath, mBmsPath);

            // BMSコンテンツをロード
            Log.debug("Load content...");
            var loader = new ContentLoader(mSender);
            // Blocks until loading ends; failure and user cancellation both arrive as
            // ContentLoadException.
            loader.processLoad(archive, mBmsPath);
            Log.debug("Load content: DONE");

            // 読み込んだコンテンツでオブジェクトを生成
            if (mSemDisposing.tryAcquire()) {
                var meta = loader.loadedMeta;
                var content = loader.loadedContent;
                var chart = loader.loadedChart;
                var stat = loader.statistics;
                var errors = loader.occurredErrors;
                mSequencer = new AppImplSequencer(content, meta, chart, stat, errors, mSender);
                // Applies the key sounds chosen while loading was still in progress.
                mSequencer.setKeySound(mKeySoundSw, mKeySoundScr);
                mSequencerThread = new Thread(() -> sequencerMain(), THREAD_NAME_SEQUENCER);
                mSequencerThread.start();

                // BMSロード完了イベントの発行
                mSender.sendPlaybackEvent(h -> h.onBmsLoadComplete(LoadResult.SUCCESS, null));
                // Released only after the sequencer thread has started and the success event has
                // been sent.
                mSemDisposing.release();
            } else {
                loader.loadedMeta.unload();
                Log.warn("Loaded but discard BMS because now disposing BMS player");
            }
        } catch (ContentLoadException e) {
            // キャンセル以外の場合のみ
            if (!e.result.isAbortedByUser()) {
                // Cancelled loads are not logged as errors, but listeners still receive
                // onBmsLoadComplete with the cancellation result.
                Log.error("Failed to load BMS: archive=%s, bms=%s result=%s", mArchivePath, mBmsPath, e.result);
            }
            // BMSロード失敗イベント
            mSender.sendPlaybackEvent(h -> h.onBmsLoadComplete(e.result, e.getCause()));
        } catch (Exception e) {
            Log.exception(e);
            // Any other exception is reported as FAIL_UNEXPECT and carries the exception.
            mSender.sendPlaybackEvent(h -> h.onBmsLoadComplete(LoadResult.FAIL_UNEXPECT, e));
        } finally {
            Log.end();
        }
    }

    /**
     * シーケンサースレッドのメイン処理を行います。
     */
    private void sequencerMain() {
        // The loop ends only on interrupt; an interrupt that arrives during update is still seen,
        // because sleep throws at once when the interrupt flag is already set.
        Log.start("archive=%s, bms=%s", mArchivePath, mBmsPath);

        // 一定間隔でシーケンス更新処理
        while (true) {
            // シーケンス更新
            mSequencer.update();

            // スレッドスリープ
            try {
                // Polls every 1 ms while playing and every 30 ms otherwise, which keeps an idle
                // sequencer from spinning.
                long waitMs = mSequencer.isPlaying() ? SEQUENCER_WAIT_PLAYING_MS : SEQUENCER_WAIT_STOPPED_MS;
                Thread.sleep(waitMs);
            } catch (InterruptedException e) {
                // スレッド停止の指示を受けたのでループを抜ける
                Log.debug("Detected stop sequencer");
                break;
            }
        }

        // オブジェクトを破棄
        mSequencer = Util.dispose(mSequencer);

        Log.end();
    }
}
