/*
 * Plays one chart by reacting to the base sequencer's callbacks. Play, pause, resume, stop,
 * complete and seek change the status and send events through the sender, and they stop or restore
 * sounds. onPoint and onUpdate advance the shared PlaybackContext as time passes: combo, per-lane
 * and per-device counters, gauge, bar and beat position, BGA/layer/miss images and the video
 * position. The context object also serves as the lock, and its fields are written inside
 * synchronized (mPc), so snapshotPlayback can copy a consistent state from another thread. A seek
 * rebuilds the context by replaying updateContext over every point up to the new position. Each
 * SoundMaterial tracks its running voice in lastSoundId, with -1 meaning none, and the stop, play
 * and restore helpers depend on that.
 */
package com.brarivo.app.jbmplay.playback;

import com.brarivo.app.jbmplay.audio.SoundBuffer;
import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.AppImplMeta;
import com.brarivo.app.jbmplay.content.AppImplPoint;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.material.ImageMaterial;
import com.brarivo.app.jbmplay.material.SoundMaterial;
import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.bms.BmsError;
import com.brarivo.lib.bms.BmsInt;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicLane;
import com.brarivo.lib.bms.bemusic.BeMusicLongNoteMode;
import com.brarivo.lib.bms.bemusic.BeMusicNoteLayout;
import com.brarivo.lib.bms.bemusic.BeMusicNoteType;
import com.brarivo.lib.bms.bemusic.BeMusicPoint;
import com.brarivo.lib.bms.bemusic.BeMusicSequencer;
import com.brarivo.lib.bms.bemusic.BeMusicSound;
import com.brarivo.lib.bms.bemusic.BeMusicStatistics;
import com.brarivo.lib.logger.Log;
import com.brarivo.lib.util.Disposable;

import java.util.List;
import java.util.Objects;

/**
 * アプリケーションのBMS再生に関するシーケンサー処理を制御するクラスです。
 */
public class AppImplSequencer extends BeMusicSequencer implements Disposable {
    /** 最小ゲージ値 */
    private static final double MIN_GAUGE_VALUE = 2.0 / 100.0;

    /** 最大ゲージ値 */
    private static final double MAX_GAUGE_VALUE = 100 / 100.0;

    /** 楽曲状態 */
    private PlaybackContext mPc;

    /** 楽曲状態の通知オブジェクト */
    private PlaybackEventSender mSender;

    /** 楽曲の再生状態 */
    private PlaybackStatus mSeqStatus;

    /** 動画再生オブジェクト */
    private VideoPlayer mVideoPlayer;

    /** 鍵盤音 */
    private KeySound mKeySoundSw;

    /** スクラッチ音 */
    private KeySound mKeySoundScr;

    /** ノートの通過時に発生する音声再生処理をまとめたラムダ関数オブジェクト */
    private BeMusicPoint.SoundConsumer mPlaySound;


    /**
     * コンストラクタ
     *
     * @param content BMSコンテンツ
     * @param meta BMSコンテンツ解析情報
     * @param chart 譜面情報
     * @param stat 譜面の統計情報
     * @param errors エラー情報リスト
     * @param sender 楽曲状態通知インターフェイス
     */
    public AppImplSequencer(BmsContent content, AppImplMeta meta, AppImplChart chart, BeMusicStatistics stat,
            List<BmsError> errors, PlaybackEventSender sender) {
        // The base sequencer receives the chart as its point source and chart.actualPlayTime as
        // the playback length.
        super(chart, chart.actualPlayTime);
        mPc = new PlaybackContext(content, meta, chart, stat, errors);
        mSender = sender;
        // The object starts in STOP without sending an event, so the first changeStatus call
        // reports STOP as the old status.
        mSeqStatus = PlaybackStatus.STOP;
        mVideoPlayer = new VideoPlayer();
        // Both key sounds start as KeySound.NONE, so playKeySound has a non-null object to call
        // play() on until setKeySound replaces them.
        mKeySoundSw = KeySound.NONE;
        mKeySoundScr = KeySound.NONE;
        // The lambda is kept in a field, so onPoint hands the same consumer to enumSounds on every
        // point.
        mPlaySound = (point, rawNote) -> {
            playSound(point, rawNote);
        };

        // 動画の初期設定前処理
        if (meta.hasVideo()) {
            // 再生開始のため、動画プレイヤーを起動
            mVideoPlayer.start(meta.video);
            // 開始位置調整のため、動画プレイヤーのシークを指示
            mVideoPlayer.postSeek(0.0);
        }
    }

    /**
     * 楽曲状態をコピーします。
     *
     * @param outPc コピー先楽曲情報
     */
    public void snapshotPlayback(PlaybackContext outPc) {
        // 同期なしにPlaybackContextの内容をコピーすると不整合が発生するリスクがあるため排他制御を行う
        synchronized (mPc) {
            // The copy runs under the same lock that onPoint, onUpdate, onSeek and onStop hold
            // while they write, so outPc never mixes values from before and after one point.
            outPc.copyFrom(mPc);
        }
    }

    /**
     * ノートレイアウトを設定します。
     *
     * @param layout ノートレイアウト
     */
    public void setNoteLayout(BeMusicNoteLayout layout) {
        // 同期なしに書き換えるとsnapshotPlaybackの内容に不整合を発生する際があるため排他制御を行う
        synchronized (mPc) {
            mPc.layout = layout;
        }
    }

    /**
     * 鍵盤音とスクラッチ音を設定します。
     *
     * @param keySoundSw 鍵盤音
     * @param keySoundScr スクラッチ音
     */
    public void setKeySound(KeySound keySoundSw, KeySound keySoundScr) {
        // 同期なしに書き換えるとsnapshotPlaybackの内容に不整合を発生する際があるため排他制御を行う
        synchronized (mPc) {
            // These two fields are not part of mPc, but they are swapped under the same lock so
            // the pair changes together relative to other locked sections.
            mKeySoundSw = keySoundSw;
            mKeySoundScr = keySoundScr;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        Log.start();
        // Sounds and video are stopped before meta.unload(), so nothing is still playing from
        // materials that are being released.
        stop();
        stopAllSounds();
        mVideoPlayer.stop();
        mPc.meta.unload();
        Log.end();
    }

    /**
     * {@inheritDoc}
     *
     * <p>BMS楽曲の再生開始時、ステータスを{@link PlaybackStatus#PLAY}に設定し、現在位置のサウンドを復元します。</p>
     */
    @Override
    protected void onPlay() {
        Log.start();
        changeStatus(PlaybackStatus.PLAY);
        // Sounds that started before the current position and are still within their duration are
        // restarted mid-way, so starting or resuming after a seek or pause sounds the same as
        // continuous playback.
        restoreCurrentSounds();
        Log.end();
    }

    /**
     * {@inheritDoc}
     *
     * <p>BMS楽曲の再生位置更新一時停止時、ステータスを{@link PlaybackStatus#PAUSE}に設定し、全サウンドを停止します。</p>
     */
    @Override
    protected void onPause() {
        Log.start();
        changeStatus(PlaybackStatus.PAUSE);
        // No playback offsets are saved; onResume rebuilds them from getPosition() through
        // restoreCurrentSounds.
        stopAllSounds();
        Log.end();
    }

    /**
     * {@inheritDoc}
     *
     * <p>BMS楽曲の再生再開時、ステータスを{@link PlaybackStatus#PLAY}に設定し、現在位置のサウンドを復元します。</p>
     */
    @Override
    protected void onResume() {
        Log.start();
        changeStatus(PlaybackStatus.PLAY);
        restoreCurrentSounds();
        Log.end();
    }

    /**
     * {@inheritDoc}
     *
     * <p>BMS楽曲の再生位置更新停止時、楽曲状態をリセットし、ステータスを{@link PlaybackStatus#STOP}に設定します。</p>
     */
    @Override
    protected void onStop() {
        Log.start();
        synchronized (mPc) {
            // The reset puts combo, gauge and images back to their start values. The video seek to
            // 0.0 drops the video's previous position so that the next play starts from the
            // video's beginning.
            mPc.reset();
            // 動画の初期設定
            if (mPc.meta.hasVideo()) {
                // 既存再生位置データクリアのためにseek指示する
                mVideoPlayer.postSeek(0.0);
            }
        }
        changeStatus(PlaybackStatus.STOP);
        stopAllSounds();
        Log.end();
    }

    /**
     * {@inheritDoc}
     *
     * <p>BMS楽曲の終端到達時、ステータスを{@link PlaybackStatus#PAUSE}に設定しonBmsPlaybackCompleteを通知します。</p>
     */
    @Override
    protected void onComplete() {
        Log.start();
        // Reaching the end is reported as PAUSE rather than STOP, so the context keeps its final
        // combo and gauge; onStop would reset them.
        changeStatus(PlaybackStatus.PAUSE);
        mSender.sendPlaybackEvent((c) -> {
            c.onBmsPlaybackComplete();
        });
        stopAllSounds();
        Log.end();
    }

    /**
     * {@inheritDoc}
     *
     * <p>BMS楽曲の再生位置指定時、シーク後の位置までの楽曲状態を再構築しonBmsSeekCompleteを通知します。</p>
     */
    @Override
    protected void onSeek(double oldPosition) {
        // getPosition() already returns the target position here; the position before the seek
        // arrives as oldPosition.
        double newPosition = getPosition();
        Log.start("oldPosition=%.3f, newPosition=%.3f", oldPosition, newPosition);

        synchronized (mPc) {
            // The context is rebuilt from scratch: reset, then updateContext runs in chart order
            // for each point whose time is at or before newPosition. For points at 0.5, 1.0 and
            // 2.0 seconds and a seek to 1.0, the first two are replayed and the loop breaks at
            // 2.0. The break relies on the points being ordered by time.
            mPc.reset();

            // 現在の再生位置より前に存在する小節線、BPM変化、BGA変化を反映する
            mPc.currentTime = newPosition;
            int numPt = mPc.chart.getPointCount();
            for (int i = 0; i < numPt; i++) {
                AppImplPoint pt = (AppImplPoint)mPc.chart.getPoint(i);
                if (pt.getTime() > newPosition) {
                    break;
                }
                // Passing true suppresses the video seek inside updateContext, since the seek is
                // posted once below with the time since the video's start.
                updateContext(i, pt, true);
            }
        }
        // Sounds are always stopped, but they are restored only while playing. A seek made during
        // a pause stays silent until onResume restores the sounds at the final position.
        stopAllSounds();
        if (isPlaying()) {
            restoreCurrentSounds();
        }

        // 動画の初期設定
        if (mPc.meta.hasVideo()) {
            // シーク後の再生位置における動画開始からの時間へ動画をシーク(onUpdateと同じ値)
            mVideoPlayer.postSeek(newPosition - mPc.videoPosBase);
        }

        // シーク完了を通知
        mSender.sendPlaybackEvent((c) -> {
            c.onBmsSeekComplete(oldPosition, newPosition);
        });
        Log.end();
    }

    /**
     * {@inheritDoc}
     *
     * <p>各{@link BeMusicPoint ポイント}に対してステータス再生状況の更新反映を行います。</p>
     */
    @Override
    protected void onPoint(int index, BeMusicPoint p) {
        synchronized (mPc) {
            AppImplPoint pt = (AppImplPoint)p;
            // Passing false lets updateContext post the video seek itself when playback reaches
            // the video's BGA point.
            updateContext(index, pt, false);
        }

        // ポイントにあるサウンドを再生する
        p.enumSounds(true, false, true, mPlaySound);

        // 鍵盤音更新
        playKeySound(p);
    }

    /**
     * {@inheritDoc}
     *
     * <p>一定間隔ごとに曲の再生状況更新を反映します。</p>
     */
    @Override
    protected void onUpdate() {
        // 同期なしにsnapshotPlaybackで状態が不正になる場合があるため同期
        synchronized (mPc) {
            // スパン長の半分を単位として現在スパンを算出
            double spanLen = mPc.statistics.getSpanLength() / 2.0;

            // 現在時間と現在スパンの更新
            int lastSpan = mPc.statistics.getSpanCount() - 1;
            mPc.currentTime = getPosition();
            // Spans are counted in half span lengths and capped at the last span. For example,
            // with a span length of 1.0 s, spanLen is 0.5 and a time of 3.2 s gives index 6,
            // unless spanCount - 1 is smaller.
            mPc.currentSpanIndex = Math.min(lastSpan, (int)(mPc.currentTime / spanLen));

            // 動画を更新
            double position = getPosition();
            // The video advances only from videoTopPos onward. The target is the time since the
            // point that started it, so a position of 12.3 with videoPosBase 10.0 asks for 2.3.
            if (mPc.meta.hasVideo() && (position >= mPc.meta.videoTopPos)) {
                // 動画再生位置は現在再生位置に対する時間
                double requirePos = position - mPc.videoPosBase;
                // postAdvance is sent only when the target changes, so repeated updates at the
                // same position post nothing.
                if (requirePos != mPc.videoRequiredPos) {
                    // 動画再生位置を更新
                    mVideoPlayer.postAdvance(requirePos);
                    mPc.videoRequiredPos = requirePos;
                }
            }
        }
    }

    /**
     * シーケンス実行状況の更新を行います。
     *
     * <p>本メソッド呼び出し後、{@link PlaybackEvents#onBmsPlaybackStatusChanged(PlaybackStatus, PlaybackStatus)}にてイベント通知が行われます。</p>
     *
     * @param newStatus 新しいシーケンス実行状況
     */
    private void changeStatus(PlaybackStatus newStatus) {
        // The old and new values are captured in locals, so the event carries this exact pair even
        // if mSeqStatus changes again before the sender runs the lambda.
        PlaybackStatus oldStatus = mSeqStatus;
        mSeqStatus = newStatus;
        mSender.sendPlaybackEvent((c) -> {
            c.onBmsPlaybackStatusChanged(oldStatus, newStatus);
        });
    }

    /**
     * 各{@link BeMusicPoint 小節線、タイムライン、ノート}を通過した時のプレイ状況の反映をします。
     *
     * @param ptIndex 通過したポイントオブジェクトの譜面におけるインデックス
     * @param p 通過したポイントオブジェクト
     * @param seeking シーク処理中かどうか
     */
    private void updateContext(int ptIndex, AppImplPoint p, boolean seeking) {

        // 現在スクロールと現在BPMを更新
        mPc.currentScroll = p.getCurrentScroll();
        // Scroll and BPM are copied from every point, so after a seek replay they hold the values
        // of the last point at or before the position.
        mPc.currentBpm    = p.getCurrentBpm();

        int numNotes = 0;
        // A LONG_ON adds combo only outside LN mode, while LONG_OFF always adds. A long note is
        // therefore worth 1 under LN and 2 otherwise.
        boolean isLn = mPc.meta.getLnMode() == BeMusicLongNoteMode.LN;
        for (int i = 0; i < BeMusicLane.COUNT; i++) {
            BeMusicLane lane = BeMusicLane.fromIndex(i);
            if (!p.hasMovementNote(lane)) {
                // ノート演奏状態に変化が無い場合はスキップ
                continue;
            }

            // レーン単位のコンボ数を算出
            int numComboPerLane = 0;
            int iDevStart = BeMusicDevice.getBaseIndex(lane);

            // Each lane covers 8 consecutive device indices, starting at the base index returned
            // for that lane.
            int iDevEnd = iDevStart + 8;
            for (int j = iDevStart; j < iDevEnd; j++) {
                BeMusicDevice device = BeMusicDevice.fromIndex(j);
                int comboAdd = 0;
                switch (p.getVisibleNoteType(device)) {
                case BEAT:
                case LONG_OFF:
                case CHARGE_OFF:
                    // ビートノート、ロングノートオフ、チャージノートオフの場合コンボ数を加算
                    comboAdd = 1;
                    break;
                case LONG_ON:
                    // ロングノートオンはLN方式以外の場合にコンボ数を加算
                    comboAdd = isLn ? 0 : 1;
                    break;
                default:
                    break;
                }
                mPc.currentNoteCount[j] += comboAdd;
                numComboPerLane += comboAdd;
            }

            // 最終得点ポイントの更新
            if (numComboPerLane > 0) {
                // This records the most recent point at which this lane gained combo. Lanes whose
                // notes only moved without counting keep their earlier value.
                mPc.lastJudgeIndex[i] = ptIndex;
            }
            // レーン単位の現在コンボ数を更新
            mPc.currentLaneCombo[i] = mPc.currentCombo + numComboPerLane;

            // 増加したノート数を更新
            numNotes += numComboPerLane;
        }

        // 現在コンボ数を更新
        mPc.currentCombo += numNotes;

        // ゲージ値を更新
        double upRate  = (double)numNotes / mPc.chart.getNoteCount();
        // The gauge rises in proportion to the notes passed and to TOTAL, then is clamped to
        // [0.02, 1.0]. For example, 2 notes out of 1000 with TOTAL 300 give 0.002 * 3.0 = 0.006,
        // added to the current value.
        double totalRate = mPc.meta.getTotal() / 100.0;
        double newGaugeValue = mPc.gaugeValue + upRate * totalRate;
        mPc.gaugeValue = Math.min(MAX_GAUGE_VALUE, Math.max(MIN_GAUGE_VALUE, newGaugeValue));

        // 小節・BPM関連のステータスを更新
        if (p.hasBarline()) {
            // 小節線通過時、小節線・BPM・小節番号ステータスをリセット
            mPc.currentBarPoint = p;
            // A bar line resets the beat phase to 0 and becomes the new BPM reference, so beat
            // counting restarts at every bar.
            mPc.currentBpmPoint = p;
            mPc.currentBeatRate = 0.0;
            mPc.currentMeasure  = p.getMeasure();
        }
        else if (p.hasBpm()) {
            // BPMポイント通過時、現在のBPMポイントから拍カウントを更新
            // 1拍あたりの時間を算出
            double timePerBeat = 60.0 / mPc.currentBpmPoint.getCurrentBpm();
            // 現在のBPMポイントから通過済みの時間を算出
            double timeDelta = p.getTime() - mPc.currentBpmPoint.getTime();
            // 1拍に満たない端数の時間を算出
            double timeBeatAdvanced = (timeDelta % timePerBeat);
            // 現在の拍位置を更新する
            mPc.currentBpmPoint = p;
            // The phase advances by the time since the previous BPM point, measured in beats of
            // the BPM that was in effect until now, modulo 1. At 120 BPM, 0.5 s per beat, a gap of
            // 1.3 s leaves 0.3 s, or 0.6 beat. A previous phase of 0.5 then becomes (0.5 + 0.6) %
            // 1 = 0.1.
            mPc.currentBeatRate = (mPc.currentBeatRate + timeBeatAdvanced / timePerBeat) % 1.0;
        }

        // BGA, Layer, Missの各画像のインデックス値が存在する場合は対応する画像マテリアルを取り出す
        int bgaValue = p.getBgaValue();
        if (bgaValue != 0) {
            // A BGA value equal to the video index only resets the video timebase and leaves
            // currentBga unchanged.
            if ((bgaValue == mPc.meta.videoIndex) && Objects.nonNull(mPc.meta.video)) {
                // BGA指定のインデックスが動画指定と一致した場合
                // 動画再生位置のベースを更新し、動画再生を初期化
                mPc.videoPosBase = p.getTime();
                // In a seek replay, onSeek posts a single seek relative to the final videoPosBase
                // after the loop.
                if (!seeking) {
                    // 画面描画が行われた際に動画描画で0msec相当の描画を行うように指定
                    // 再生位置シーク中の場合は既にポスト済みなのでスキップ
                    mVideoPlayer.postSeek(0.0);
                }
            }
            else {
                // A value of 0 or an index with no image leaves the current picture unchanged. The
                // layer and miss images below follow the same rule.
                ImageMaterial bga = mPc.meta.images.get(BmsInt.box(bgaValue));
                mPc.currentBga = Objects.nonNull(bga) ? bga.get() : mPc.currentBga;
            }
        }
        int layerValue = p.getLayerValue();
        if (layerValue != 0) {
            ImageMaterial layer = mPc.meta.images.get(BmsInt.box(layerValue));
            mPc.currentLayer = Objects.nonNull(layer) ? layer.get() : mPc.currentLayer;
        }
        int missValue = p.getMissValue();
        if (missValue != 0) {
            ImageMaterial miss = mPc.meta.images.get(BmsInt.box(missValue));
            mPc.currentMiss = Objects.nonNull(miss) ? miss.get() : mPc.currentMiss;
        }

        // Invisibleデバイス以外で動きのあったノートをメモしておく
        for (int i = 0; i < 16; i++) {
            BeMusicNoteType noteType = p.getVisibleNoteType(BeMusicDevice.fromIndex(i));
            if (noteType.hasMovement()) {
                // For each of the first 16 device indices, this keeps the latest point where that
                // device had a moving visible note.
                mPc.lastMovementIndex[i] = ptIndex;
            }
        }
    }

    /**
     * {@link BeMusicPoint ポイント}オブジェクトの音声再生を行います。
     *
     * @param pt ポイントオブジェクト
     * @param rawNote ノートオブジェクトの数値化情報
     */
    private void playSound(BeMusicPoint pt, int rawNote) {
        // A voice of the same material that is still running is cut before replaying, so each
        // material has at most one voice tracked in lastSoundId.
        SoundMaterial sound = getSound(rawNote);
        if (Objects.isNull(sound)) {
            return;
        }
        SoundBuffer soundBuffer = sound.get();
        // サウンド再生済みの場合は再生を停止
        if (sound.lastSoundId >= 0) {
            soundBuffer.stop(sound.lastSoundId);
        }
        // サウンド再生
        sound.lastSoundId = soundBuffer.play();
    }

    /**
     * {@link BeMusicPoint ポイント}オブジェクトのノートから鍵盤音・スクラッチ音の再生をします。
     *
     * @param pt ポイントオブジェクト
     */
    private void playKeySound(BeMusicPoint pt) {
        // Bit 1 marks a sounding non-scratch device and bit 2 a scratch one, so each key sound
        // plays at most once per point no matter how many devices trigger it.
        int playFlag = 0;
        for (int i = 0; i < 16; i++) {
            BeMusicDevice dev = BeMusicDevice.fromIndex(i);
            if (pt.getVisibleNoteType(dev).hasSound(dev)) {
                // スクラッチは2、それ以外は1のフラグを立てる
                playFlag |= dev.isScratch() ? 2 : 1;
            }
        }
        if ((playFlag & 1) != 0) {
            mKeySoundSw.play();
        }
        if ((playFlag & 2) != 0) {
            mKeySoundScr.play();
        }
    }

    /**
     * すべての{@link SoundMaterial サウンドマテリアル}に対して音声再生の停止要求を行います。
     */
    private void stopAllSounds() {
        mPc.meta.sounds.forEach((x, sound) -> {
            if (sound.lastSoundId >= 0) {
                sound.get().stop(sound.lastSoundId);
                // Resetting to -1 keeps later calls from stopping an id that is no longer valid.
                sound.lastSoundId = -1;
            }
        });
    }

    /**
     * 現在の再生位置で鳴っているべきサウンドを途中から再生して復元します。
     */
    private void restoreCurrentSounds() {
        // Every point up to the position is visited, so the cost grows with the time played.
        // restoreSound then drops sounds that have already finished.
        double currentPos = getPosition();
        int numPt = mPc.chart.getPointCount();
        for (int i = 0; i < numPt; i++) {
            AppImplPoint pt = (AppImplPoint)mPc.chart.getPoint(i);
            double time = pt.getTime();
            if (time > currentPos) {
                break;
            }
            pt.enumSounds((point, rawNotes) -> restoreSound((AppImplPoint)point, rawNotes));
        }
    }

    /**
     * ポイントオブジェクトの音声を復元します。
     *
     * @param p ポイントオブジェクト
     * @param rawNote ノートオブジェクトの数値化情報
     */
    private void restoreSound(AppImplPoint p, int rawNote) {
        SoundMaterial sound = getSound(rawNote);
        if (Objects.isNull(sound)) {
            return;
        }
        SoundBuffer soundBuffer = sound.get();
        double rangeBegin = p.getTime();
        // A sound at 10.0 s lasting 3.0 s covers [10.0, 13.0). At 11.2 s it restarts 1.2 s in, and
        // at exactly 13.0 s it is skipped.
        double rangeEnd = rangeBegin + soundBuffer.getDuration();
        double currentPos = getPosition();
        if (currentPos < rangeBegin || currentPos >= rangeEnd) {
            return;
        }

        // サウンド再生済みの場合は再生を停止
        if (sound.lastSoundId >= 0) {
            soundBuffer.stop(sound.lastSoundId);
            sound.lastSoundId = -1;
        }

        // 音声の再生
        double startPos = currentPos - rangeBegin;
        sound.lastSoundId = soundBuffer.play(startPos);
    }

    /**
     * ノートオブジェクトの数値化情報からサウンドマテリアルを取得します。
     *
     * @param rawNote ノートオブジェクトの数値化情報
     * @return サウンドマテリアル（サウンド未設定の場合はnull）
     */
    private SoundMaterial getSound(int rawNote) {
        BeMusicNoteType noteType = BeMusicSound.getNoteType(rawNote);
        BeMusicDevice device = BeMusicSound.getDevice(rawNote);
        // When the raw note names a device, the note type must sound on that device; with no
        // device, the track is looked up directly. A track id missing from meta.sounds also yields
        // null, which callers skip.
        if (Objects.nonNull(device) && !noteType.hasSound(device)) {
            return null;
        }
        Integer trackId = BmsInt.box(BeMusicSound.getTrackId(rawNote));
        return mPc.meta.sounds.get(trackId);
    }
}
