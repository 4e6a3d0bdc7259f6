/*
 * Holds the state of playing one chart: references to the loaded content, its meta, chart,
 * statistics and load errors, plus mutable play values such as time, measure, span index, BPM,
 * gauge, combos, current images and video position, and per-device and per-lane point indexes. The
 * constructor derives the double-play flag and note layout and then calls reset, which returns
 * every play value to its start using the chart's first point when there is one. Loaded means
 * content is non-null; with the no-argument constructor nothing is loaded and -1 and null markers
 * stay in place. copyFrom takes over another instance's state, and toString writes a multi-line
 * log of it.
 */
package com.brarivo.app.jbmplay.main.data;

import com.brarivo.app.jbmplay.content.AppImplChart;
import com.brarivo.app.jbmplay.content.AppImplMeta;
import com.brarivo.app.jbmplay.content.AppImplPoint;
import com.brarivo.app.jbmplay.material.ImageObject;
import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.bms.BmsError;
import com.brarivo.lib.bms.bemusic.BeMusicDevice;
import com.brarivo.lib.bms.bemusic.BeMusicLane;
import com.brarivo.lib.bms.bemusic.BeMusicNoteLayout;
import com.brarivo.lib.bms.bemusic.BeMusicPoint;
import com.brarivo.lib.bms.bemusic.BeMusicStatistics;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * <p>演奏画面コンテキスト。</p>
 *
 */
public class PlaybackContext {
    /** ゲージの初期値 */
    public static final double FIRST_GAUGE_VALUE = 0.22;

    /** BMSコンテンツ */
    public BmsContent content = null;
    /** BMSモデル */
    public AppImplMeta meta = null;
    /** BeMusicコンテンツ */
    public AppImplChart chart = null;
    /** BeMusic統計データ */
    public BeMusicStatistics statistics = null;
    /** エラー情報 */
    public List<BmsError> errors = null;

    /** DP判定 */
    public boolean isDp;
    /** レーンレイアウト */
    public BeMusicNoteLayout layout;
    /** ゲージの位置 */
    public double gaugeValue;
    /** 現在時間（秒） */
    public double currentTime;
    /** 現在の小節 */
    public int currentMeasure;
    /** 現在のノートポイント・インデックス */
    public int currentSpanIndex;
    /** 現在スクロール速度 */
    public double currentScroll;
    /** 現在BPM */
    public double currentBpm;
    /** 現在コンボ */
    public int currentCombo;
    /** 現在レーンコンボテーブル */
    public int[] currentLaneCombo = new int[BeMusicLane.COUNT];
    /** 現在ノート数 */
    public int[] currentNoteCount = new int[16];
    /** 現在小節線または開始小節頭位置 */
    public AppImplPoint currentBarPoint;
    /** 現在BPM地点または開始位置 */
    public AppImplPoint currentBpmPoint;
    /** 現在拍子数 */
    public double currentBeatRate;
    /** 現在のBGA画像 */
    public ImageObject currentBga;
    /** 現在のレイヤ画像 */
    public ImageObject currentLayer;
    /** 現在のMISS画像 */
    public ImageObject currentMiss;
    /** 動画再生時間の基準 */
    public double videoPosBase;
    /** 動画の必要再生位置 */
    public double videoRequiredPos;
    /** 各デバイスで最後に変化のあったポイントのインデックス */
    public int[] lastMovementIndex = new int[16];
    /** ノート判定処理済みポイント */
    public int[] lastJudgeIndex = new int[BeMusicLane.COUNT];

    /**
     * 最後に変化のあったポイントを返す。
     * @param device 変化確認デバイス
     * @return 確認デバイスの変化情報を持つポイント。変化がない場合はnull
     */
    public AppImplPoint lastMovement(BeMusicDevice device) {
        // The device's index selects one of 16 slots; -1, which reset writes, means no change,
        // otherwise the slot holds a chart point index. The chart is read only for other values,
        // so an unloaded context returns null while its slots are still -1.
        var index = lastMovementIndex[device.getIndex()];
        return (index == -1) ? null : (AppImplPoint)chart.getPoint(index);
    }

    /**
     * 譜面が最後まで演奏完了したかを判定する。
     *
     * @return 演奏完了した場合はtrue
     */
    public boolean playbackCompleted() {
        // Reads chart directly, so it needs a loaded context.
        return (currentTime >= chart.actualPlayTime);
    }

    /**
     * 演奏時間割合を返す。
     *
     * @return 演奏時間割合
     */
    public double timeRate() {
        var timeAll = chart.actualPlayTime;
        // A zero play time returns 0 instead of dividing; otherwise 30 s into a 120 s chart gives
        // 0.25, and the rate can exceed 1 once currentTime passes the end.
        return (timeAll == 0.0) ? 0.0 : (currentTime / timeAll);
    }

    /**
     * コンストラクタ。
     */
    public PlaybackContext() {
        // All five references are null, so isLoaded, hasPoint and isDp are false and reset leaves
        // measure and span index at -1 and BPM at 0.
        this(null, null, null, null, null);
    }

    /**
     * コンストラクタ。
     * @param content {@link #content}
     * @param meta {@link #meta}
     * @param chart {@link #chart}
     * @param stat {@link #statistics}
     * @param errors {@link #errors}
     */
    public PlaybackContext(
            BmsContent content,
            AppImplMeta meta,
            AppImplChart chart,
            BeMusicStatistics stat,
            List<BmsError> errors) {
        this.content = content;
        this.meta = meta;
        this.chart = chart;
        this.statistics = stat;
        this.errors = errors;

        // その他の値を更新
        isDp = isLoaded() && meta.getPlayer().isDoublePlay();
        // isLoaded short-circuits, so meta is only queried when content is set, which means a
        // non-null content needs a non-null meta. The second layout string is given only for
        // double play. reset runs after every reference is assigned because it reads chart and
        // meta.
        layout = new BeMusicNoteLayout("1234567", isDp ? "ABCDEFG" : null);

        // リセット
        reset();
    }

    /**
     * 状態をコピーする。
     * @param src コピー元インスタンス
     */
    public void copyFrom(PlaybackContext src) {
        // Content, meta, chart, points and images are shared by reference, while the four arrays
        // keep their own storage and receive copies of the source values, so later changes to the
        // source arrays do not reach this instance. Copy lengths are fixed at BeMusicLane.COUNT
        // and 16, the sizes these arrays are created with.
        this.content = src.content;
        this.meta = src.meta;
        this.chart = src.chart;
        this.statistics = src.statistics;
        this.errors = src.errors;
        this.isDp = src.isDp;
        this.layout = src.layout;
        this.currentTime = src.currentTime;
        this.currentMeasure = src.currentMeasure;
        this.currentSpanIndex = src.currentSpanIndex;
        this.gaugeValue = src.gaugeValue;
        this.currentScroll = src.currentScroll;
        this.currentBpm = src.currentBpm;
        this.currentCombo = src.currentCombo;
        System.arraycopy(src.currentLaneCombo, 0, this.currentLaneCombo, 0, BeMusicLane.COUNT);
        System.arraycopy(src.currentNoteCount, 0, this.currentNoteCount, 0, 16);
        this.currentBarPoint = src.currentBarPoint;
        this.currentBpmPoint = src.currentBpmPoint;
        this.currentBeatRate = src.currentBeatRate;
        this.currentBga = src.currentBga;
        this.currentLayer = src.currentLayer;
        this.currentMiss = src.currentMiss;
        this.videoPosBase = src.videoPosBase;
        this.videoRequiredPos = src.videoRequiredPos;
        System.arraycopy(src.lastMovementIndex, 0, this.lastMovementIndex, 0, 16);
        System.arraycopy(src.lastJudgeIndex, 0, this.lastJudgeIndex, 0, BeMusicLane.COUNT);
    }

    /**
     * 状態をリセットする。
     */
    public void reset() {
        // 初期ポイントの参照を取得
        var hasPoint = hasPoint();
        // A first point exists only when the context is loaded and the chart has at least one
        // point; otherwise measure, span index and both tracking points fall back to -1 or null.
        var initialPoint = hasPoint ? (AppImplPoint)chart.getPoint(0) : null;

        // コンテキスト状態を初期化
        gaugeValue = FIRST_GAUGE_VALUE;
        currentTime = 0;
        currentMeasure = Objects.nonNull(initialPoint) ? initialPoint.getMeasure() : -1;
        currentSpanIndex = hasPoint ? 0 : -1;
        currentScroll = 1.0;
        // Without loaded content BPM starts at 0 rather than the meta's initial BPM.
        currentBpm = isLoaded() ? meta.getInitialBpm() : 0.0;
        currentCombo = 0;
        Arrays.fill(currentLaneCombo, 0);
        Arrays.fill(currentNoteCount, 0);
        currentBarPoint = initialPoint;
        // Bar and BPM tracking both begin at the same first point.
        currentBpmPoint = currentBarPoint;
        currentBeatRate = 0.0;
        currentBga = null;
        currentLayer = null;
        currentMiss = null;
        videoPosBase = 0.0;
        videoRequiredPos = -1.0;
        // -1 in both index arrays is the no-change and no-judge marker that lastMovement and
        // toString test for.
        Arrays.fill(lastMovementIndex, -1);
        Arrays.fill(lastJudgeIndex, -1);
    }

    /**
     * 演奏中のコンテンツがロード済みか判定する。
     * @return ロード済み判定
     */
    public boolean isLoaded() {
        // Only content is checked; other methods then read meta and chart without null checks of
        // their own, relying on all three being set together.
        return Objects.nonNull(content);
    }

    /**
     * 演奏中のコンテンツに演奏可能ポイントがあるか判定する。
     * @return ポイント判定
     */
    public boolean hasPoint() {
        // Short-circuits so chart is not touched when nothing is loaded.
        return isLoaded() && (chart.getPointCount() > 0);
    }

    /**
     * 現在の状態のログ文字列を返す。
     */
    @Override
    public String toString() {
        var sb = new StringBuilder();

        sb.append("{\n");
        // An unloaded context prints a single content line and none of the play values.
        if (Objects.isNull(content)) {
            sb.append("  content: Not-Loaded\n");
        } else {
            Path path = meta.inputArchive.getPath();
            sb.append("  content: archive=%s, bmsPath=%s\n".formatted(path, meta.inputPath));
            sb.append("  genre: %s\n".formatted(meta.getGenre()));
            sb.append("  title: %s %s\n".formatted(meta.getTitle(), meta.getSubTitle()));
            sb.append("  artist: %s\n".formatted(meta.getArtist()));
            sb.append("  playTime: %.3f\n".formatted(chart.actualPlayTime));
            sb.append("  layout: %s\n".formatted(layout));
            sb.append("  mms-sounds: %d files\n".formatted(meta.sounds.size()));
            sb.append("  mms-images: %d files\n".formatted(meta.images.size()));
            if (meta.hasVideo()) {
                sb.append("  video: ");
                sb.append("{ position: %.3f".formatted(meta.video.getPosition()));
                sb.append(", duration: %.3f }\n".formatted(meta.video.getDuration()));
            } else {
                sb.append("  video: No-Video\n");
            }
            sb.append("  gaugeValue: %.3f\n".formatted(gaugeValue));
            sb.append("  currentTime: %.3f\n".formatted(currentTime));
            sb.append("  currentMeasure: %d\n".formatted(currentMeasure));
            sb.append("  currentSpanIndex: %d\n".formatted(currentSpanIndex));
            sb.append("  currentScroll: %.3f\n".formatted(currentScroll));
            sb.append("  currentBpm: %.3f\n".formatted(currentBpm));
            sb.append("  currentLaneCombo: %d\n".formatted(currentCombo));
            sb.append("  currentLaneCombo: ");
            sb.append("{ primary: %d".formatted(currentLaneCombo[BeMusicLane.PRIMARY.getIndex()]));
            sb.append(", secondary: %d }\n".formatted(currentLaneCombo[BeMusicLane.SECONDARY.getIndex()]));
            sb.append("  currentNoteCount: {\n");
            // Walks all 16 note-count slots, naming each with the device of that index.
            for (int i = 0; i < 16; i++) {
                var device = BeMusicDevice.fromIndex(i);
                sb.append("    %s: %d\n".formatted(device.name(), currentNoteCount[i]));
            }
            sb.append("  }\n");
            sb.append("  currentBarPoint: ");
            sb.append("{ measure: %d".formatted(currentBarPoint.getMeasure()));
            sb.append(", tick: %.3f".formatted(currentBarPoint.getTick()));
            sb.append(", time: %.3f }\n".formatted(currentBarPoint.getTime()));
            sb.append("  currentBpmPoint: ");
            sb.append("{ measure: %d".formatted(currentBpmPoint.getMeasure()));
            sb.append(", tick: %.3f".formatted(currentBpmPoint.getTick()));
            sb.append(", time: %.3f".formatted(currentBpmPoint.getTime()));
            sb.append(", bpm: %.3f }\n".formatted(currentBpmPoint.getCurrentBpm()));
            sb.append("  lastMovementIndex: {\n");
            for (int i = 0; i < lastMovementIndex.length; i++) {
                var device = BeMusicDevice.fromIndex(i);
                sb.append("    %s: ".formatted(device.name()));
                var index = lastMovementIndex[i];
                // Negative entries are the reset marker and print as text without touching the
                // chart; other entries are looked up and show that point's timing plus the
                // device's visible note type and value.
                if (index < 0) {
                    sb.append("No-Movement\n");
                } else {
                    BeMusicPoint pt = chart.getPoint(index);
                    sb.append("{ measure: %d".formatted(pt.getMeasure()));
                    sb.append(", tick: %.3f".formatted(pt.getTick()));
                    sb.append(", time: %.3f".formatted(pt.getTime()));
                    sb.append(", type: %s".formatted(pt.getVisibleNoteType(device)));
                    sb.append(", value: %d }\n".formatted(pt.getVisibleValue(device)));
                }
            }
            sb.append("  }\n");
            sb.append("  lastJudgeIndex: {\n");
            for (int i = 0; i < lastJudgeIndex.length; i++) {
                var lane = BeMusicLane.fromIndex(i);
                var index = lastJudgeIndex[i];
                if (index < 0) {
                    sb.append("    %s: No-Judge\n".formatted(lane.name()));
                } else {
                    BeMusicPoint pt = chart.getPoint(index);
                    sb.append("    %s: ".formatted(lane.name()));
                    sb.append("{ measure: %d".formatted(pt.getMeasure()));
                    sb.append(", tick: %.3f".formatted(pt.getTick()));
                    sb.append(", time: %.3f }\n".formatted(pt.getTime()));
                }
            }
            sb.append("  }\n");
            sb.append("  videoPosBase: %.3f\n".formatted(videoPosBase));
            sb.append("  videoRequiredPos: %.3f\n".formatted(videoRequiredPos));
        }
        return sb.toString();
    }
}
