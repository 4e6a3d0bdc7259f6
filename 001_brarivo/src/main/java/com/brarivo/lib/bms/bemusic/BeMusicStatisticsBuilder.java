/*
 * Computes a BeMusicStatistics in one pass over the chart's points. For each point, the visible
 * note on each lane adds to two overlapping span counters and to per-side position sums, while
 * running counters gather scratch, long-note holding, chord-change and rhythm-change data. After
 * the pass, the spans and densities are built, six rating formulas are clamped and stored only for
 * the requested types, the requested types are ranked into tendencies, and gaze values are
 * averaged over the spans that have notes. The setters only store settings, so they must be called
 * before statistics(), which reads the header and chart again on each call.
 */
package com.brarivo.lib.bms.bemusic;

import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.util.Assertion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * 譜面の統計情報({@link BeMusicStatistics})を構築します。
 * <p>譜面を1度走査して、スパン(開始時間がスパン長の半分ずつずれた、スパン長の期間)ごとのノート数と地雷数、
 * 密度、注視点と視野、要求されたレーティング({@link BeMusicRatingType}の式)を算出します。
 * ヘッダ情報と譜面は変更しません。既定のスパン長は0.7秒、既定のノートレイアウトは正規レイアウトです。</p>
 */
public class BeMusicStatisticsBuilder {
    /** レーティング値の最大値 */
    private static final int RATING_MAX = 20000;
    /** スパンの境界の時間の誤差 (秒、境界上のノートは後のスパンから数える) */
    private static final double TIME_EPSILON = 1e-6;
    /** シングルプレイの正規レイアウト */
    private static final BeMusicNoteLayout SP_REGULAR = new BeMusicNoteLayout("1234567");

    /** ヘッダ情報 */
    private final BeMusicHeader mHeader;
    /** 譜面 */
    private final BeMusicChart mChart;
    /** ノートレイアウト */
    private BeMusicNoteLayout mLayout = null;
    /** スパン長 */
    private double mSpanLength = 0.7;
    /** 算出するレーティング種別 */
    private final EnumSet<BeMusicRatingType> mRatingTypes = EnumSet.noneOf(BeMusicRatingType.class);

    /**
     * 読み込み済みのヘッダ情報と譜面から統計情報ビルダーを生成します。
     * @param header ヘッダ情報
     * @param chart 譜面
     */
    public BeMusicStatisticsBuilder(BeMusicHeader header, BeMusicChart chart) {
        // The header and chart are kept by reference and read again by each statistics() call.
        Assertion.assertArgNotNull(header, "header");
        Assertion.assertArgNotNull(chart, "chart");
        mHeader = header;
        mChart = chart;
    }

    /**
     * BMSコンテンツから統計情報ビルダーを生成します。
     * <p>ヘッダ情報と、全要素を含めた譜面をここで構築します。楽曲位置の時間がアプリの読み込む譜面と同じになります。</p>
     * @param content BMSコンテンツ
     */
    public BeMusicStatisticsBuilder(BmsContent content) {
        this(BeMusicHeader.of(content, 0), new BeMusicChartBuilder(content)
                .setSeekBarline(true)
                .setSeekVisible(true)
                .setSeekInvisible(true)
                .setSeekMine(true)
                .setSeekBgm(true)
                .setSeekBga(true)
                .setSeekText(true)
                .createChart());
    }

    /**
     * ノートレイアウトを設定します。
     * @param layout ノートレイアウト
     * @return このビルダー
     */
    public BeMusicStatisticsBuilder setNoteLayout(BeMusicNoteLayout layout) {
        // Null is rejected; if no layout is set, statistics() picks a regular layout for single or
        // double play.
        Assertion.assertArgNotNull(layout, "layout");
        mLayout = layout;
        return this;
    }

    /**
     * スパン長を設定します。
     * @param seconds スパン長(秒)
     * @return このビルダー
     */
    public BeMusicStatisticsBuilder setSpanLength(double seconds) {
        // Zero, negative values and NaN fail the check; there is no upper bound.
        Assertion.assertArg(seconds > 0.0, "Span length must be positive: %s", seconds);
        mSpanLength = seconds;
        return this;
    }

    /**
     * 算出するレーティング種別を追加します。
     * @param types レーティング種別
     * @return このビルダー
     */
    public BeMusicStatisticsBuilder addRating(Collection<BeMusicRatingType> types) {
        Assertion.assertArgNotNull(types, "types");
        // The EnumSet ignores duplicates, and types can only be added, never removed.
        mRatingTypes.addAll(types);
        return this;
    }

    /**
     * 算出するレーティング種別を追加します。
     * @param types レーティング種別 (空でもよい)
     * @return このビルダー
     */
    public BeMusicStatisticsBuilder addRating(BeMusicRatingType... types) {
        Assertion.assertArgNotNull(types, "types");
        return addRating(Arrays.asList(types));
    }

    /**
     * 統計情報を構築します。
     * <p>主傾向と副傾向は要求された種別のうちレーティングの高い順の1番目と2番目(同じ値は{@link BeMusicRatingType#tendencies()}の順)で、
     * 要求が足りない場合、または全レーティングが0の場合はnullです。</p>
     * @return 統計情報
     */
    public BeMusicStatistics statistics() {
        var layout = Objects.requireNonNullElse(mLayout,
                mHeader.getPlayer().isDoublePlay() ? BeMusicNoteLayout.DP_REGULAR : SP_REGULAR);
        // In LN mode a LONG_ON head adds 0 to the note counts below, but it still adds to the
        // positions.
        boolean lnHeadCounted = mHeader.getLnMode() != BeMusicLongNoteMode.LN;
        double spanLength = mSpanLength;
        // Spans begin every half span length, so each moment lies in two spans; with 0.7 s, half
        // is 0.35.
        double half = spanLength / 2.0;
        double playTime = mChart.getPlayTime();
        // E.g. a play time of 2.0 s gives (int)(2.000001 / 0.35) + 1 = 6 spans, the last starting
        // at 1.75; a chart with no points gets 0 spans.
        int spanCount = (mChart.getPointCount() == 0) ? 0 : (int)((playTime + TIME_EPSILON) / half) + 1;

        // レーン側デバイスごとの譜面側デバイス、位置、手
        var devices = new BeMusicDevice[BeMusicDevice.COUNT];
        var sides = new int[BeMusicDevice.COUNT];
        var positions = new int[BeMusicDevice.COUNT];
        var hands = new int[BeMusicDevice.COUNT];
        // For each lane i: the chart device the layout maps it to, its side, its position (scratch
        // 0 for 1P and 8 for 2P, switches 1-7), and its hand; 1P positions 0-3 are hand 0 and 4-7
        // hand 1, and 2P positions 1-4 are hand 2 and 5-8 hand 3.
        for (int i = 0; i < BeMusicDevice.COUNT; i++) {
            var laneDevice = BeMusicDevice.fromIndex(i);
            int side = laneDevice.getLane().getIndex();
            devices[i] = layout.get(laneDevice);
            sides[i] = side;
            positions[i] = laneDevice.isScratch() ? (side * 8) : laneDevice.getSwitchNumber();
            hands[i] = (side * 2) + ((positions[i] <= (3 + side)) ? 0 : 1);
        }

        // スパンごとの集計
        var spanNotes = new int[spanCount];
        var spanMines = new int[spanCount];
        var spanScratches = new int[spanCount];
        var posSum = new double[2][spanCount];
        var posCount = new int[2][spanCount];
        var posMin = new int[2][spanCount];
        var posMax = new int[2][spanCount];

        // レーティングの集計
        int scratchCount = 0;
        int downCount = 0;
        int lnHeadCount = 0;
        int holdingDowns = 0;
        var heldByHand = new int[4];
        var holding = new boolean[BeMusicDevice.COUNT];
        // A prevMask of -1 means that side has had no chord yet; the NaN times make the first two
        // down points fail the interval check, so rhythm data starts at the third.
        var prevMask = new int[] { -1, -1 };
        var prevCenter = new double[2];
        var prevSize = new int[2];
        double complexSum = 0.0;
        int chordCount = 0;
        double prevDownTime = Double.NaN;
        double prevInterval = Double.NaN;
        double rhythmSum = 0.0;
        int rhythmCount = 0;

        // Per-point scratch arrays, reset at the start of each point.
        var types = new BeMusicNoteType[BeMusicDevice.COUNT];
        var mask = new int[2];
        var size = new int[2];
        var sum = new int[2];
        var min = new int[2];
        var max = new int[2];
        for (var pt : mChart) {
            double time = pt.getTime();
            // 時間を含むスパンはi1と、その前のi1-1
            int i1 = Math.min(spanCount - 1, (int)((time + TIME_EPSILON) / half));
            boolean hasDown = false;
            Arrays.fill(size, 0);
            Arrays.fill(mask, 0);
            Arrays.fill(sum, 0);
            for (int i = 0; i < BeMusicDevice.COUNT; i++) {
                // The note type is read from the layout-mapped chart device but stored under lane
                // index i.
                var type = pt.getVisibleNoteType(devices[i]);
                types[i] = type;
                // Mines count only toward the span mine counts, not toward notes or positions.
                if (type == BeMusicNoteType.MINE) {
                    addSpan(spanMines, i1, 1);
                } else if (type.hasMovement()) {
                    int count = ((type != BeMusicNoteType.LONG_ON) || lnHeadCounted) ? 1 : 0;
                    addSpan(spanNotes, i1, count);
                    // The scratch check uses the lane device, so a layout that moves the scratch
                    // changes which notes count as scratch.
                    if (BeMusicDevice.fromIndex(i).isScratch()) {
                        addSpan(spanScratches, i1, count);
                        scratchCount += count;
                    }
                    // Adds the position to both spans that hold the time, skipping span -1; the
                    // first note in a span sets its min and max.
                    for (int s = i1 - 1; s <= i1; s++) {
                        if (s >= 0) {
                            int sd = sides[i];
                            posMin[sd][s] = (posCount[sd][s] == 0) ? positions[i] : Math.min(posMin[sd][s], positions[i]);
                            posMax[sd][s] = (posCount[sd][s] == 0) ? positions[i] : Math.max(posMax[sd][s], positions[i]);
                            posSum[sd][s] += positions[i];
                            posCount[sd][s]++;
                        }
                    }
                    // A tail releases the hold only if a head was seen on that lane; a stray tail
                    // leaves the hold counters unchanged.
                    if (type.isLongNoteTail() && holding[i]) {
                        holding[i] = false;
                        heldByHand[hands[i]]--;
                    }
                }
            }

            // 押下 (終了したロングノートを離した後、この位置で始まるロングノートを押す前)
            int held = heldByHand[0] + heldByHand[1] + heldByHand[2] + heldByHand[3];
            for (int i = 0; i < BeMusicDevice.COUNT; i++) {
                if (types[i].hasDownAction()) {
                    int sd = sides[i];
                    min[sd] = (size[sd] == 0) ? positions[i] : Math.min(min[sd], positions[i]);
                    max[sd] = (size[sd] == 0) ? positions[i] : Math.max(max[sd], positions[i]);
                    mask[sd] |= 1 << positions[i];
                    sum[sd] += positions[i];
                    size[sd]++;
                    downCount++;
                    // Scores 2 when the same hand is holding a note, 1 when only another hand is,
                    // and 0 when nothing is held.
                    holdingDowns += (held > 0) ? ((heldByHand[hands[i]] > 0) ? 2 : 1) : 0;
                    hasDown = true;
                }
            }
            // Heads are registered after the down pass, so they affect only later points.
            for (int i = 0; i < BeMusicDevice.COUNT; i++) {
                if (types[i].isLongNoteHead()) {
                    lnHeadCount++;
                    holding[i] = true;
                    heldByHand[hands[i]]++;
                }
            }

            // 和音の変化
            for (int sd = 0; sd < 2; sd++) {
                if (size[sd] > 0) {
                    double center = (double)sum[sd] / size[sd];
                    if ((prevMask[sd] >= 0) && (mask[sd] != prevMask[sd])) {
                        complexSum += Math.abs(center - prevCenter[sd]) + (max[sd] - min[sd]) + Math.abs(size[sd] - prevSize[sd]);
                    }
                    chordCount++;
                    prevMask[sd] = mask[sd];
                    prevCenter[sd] = center;
                    prevSize[sd] = size[sd];
                }
            }

            // 押下間隔の変化
            if (hasDown) {
                double interval = time - prevDownTime;
                if ((interval > 0.0) && (prevInterval > 0.0)) {
                    rhythmSum += Math.min(2.0, Math.abs(Math.log(interval / prevInterval) / Math.log(2.0)));
                    rhythmCount++;
                }
                prevInterval = interval;
                prevDownTime = time;
            }
        }

        // スパンと密度
        var spans = new ArrayList<BeMusicTimeSpan>(spanCount);
        int maxNotes = 0;
        int maxScratches = 0;
        for (int i = 0; i < spanCount; i++) {
            spans.add(new BeMusicTimeSpan(i * half, spanNotes[i], spanMines[i]));
            maxNotes = Math.max(maxNotes, spanNotes[i]);
            maxScratches = Math.max(maxScratches, spanScratches[i]);
        }
        int noteCount = mChart.getNoteCount();
        double averageDensity = (playTime > 0.0) ? (noteCount / playTime) : 0.0;
        // E.g. 7 notes in the busiest 0.7 s span gives 10 notes/s, a POWER of 4000.
        double maxDensity = maxNotes / spanLength;

        // レーティング
        var ratings = new int[BeMusicRatingType.tendencies().size() + 1];
        putRating(ratings, BeMusicRatingType.COMPLEX, (chordCount == 0) ? 0.0 : (2500.0 * complexSum / chordCount));
        putRating(ratings, BeMusicRatingType.POWER, 400.0 * maxDensity);
        putRating(ratings, BeMusicRatingType.RHYTHM, (rhythmCount == 0) ? 0.0 : (10000.0 * rhythmSum / rhythmCount));
        // E.g. 100 scratches out of 1000 notes gives 1000, and 3 scratches in one 0.7 s span add
        // 4285.7, so the stored value is 5286.
        putRating(ratings, BeMusicRatingType.SCRATCH,
                ((noteCount == 0) ? 0.0 : (10000.0 * scratchCount / noteCount)) + (1000.0 * maxScratches / spanLength));
        putRating(ratings, BeMusicRatingType.HOLDING,
                (downCount == 0) ? 0.0 : (10000.0 * (lnHeadCount + holdingDowns) / downCount));
        // Mines weigh a quarter each; the value grows toward 20000 without reaching it, and 50
        // gimmicks give 10000.
        double gimmicks = mChart.getChangeBpmCount() + mChart.getChangeScrollCount() + mChart.getStopCount()
                + (mChart.getMineCount() / 4.0);
        putRating(ratings, BeMusicRatingType.GIMMICK, 20000.0 * gimmicks / (gimmicks + 50.0));

        // 主傾向と副傾向
        List<BeMusicRatingType> ranked = new ArrayList<>(mRatingTypes);
        // Sorts from highest to lowest; the sort is stable, so ties keep the EnumSet's enum
        // declaration order.
        ranked.sort((a, b) -> Integer.compare(ratings[b.getIndex()], ratings[a.getIndex()]));
        // If the top requested rating is 0, both tendencies are null; the secondary may still be 0
        // when the primary is above 0.
        boolean hasTendency = !ranked.isEmpty() && (ratings[ranked.get(0).getIndex()] > 0);
        var primary = hasTendency ? ranked.get(0) : null;
        var secondary = (hasTendency && (ranked.size() > 1)) ? ranked.get(1) : null;

        // 注視点と視野 (ノートのあるスパンのみ)
        var gaze = new double[2][4];
        for (int sd = 0; sd < 2; sd++) {
            int n = 0;
            double prevGaze = 0.0;
            double prevWidth = 0.0;
            for (int i = 0; i < spanCount; i++) {
                if (posCount[sd][i] > 0) {
                    double g = posSum[sd][i] / posCount[sd][i];
                    double w = posMax[sd][i] - posMin[sd][i];
                    if (n > 0) {
                        gaze[sd][1] += Math.abs(g - prevGaze);
                        gaze[sd][3] += Math.abs(w - prevWidth);
                    }
                    gaze[sd][0] += g;
                    gaze[sd][2] += w;
                    prevGaze = g;
                    prevWidth = w;
                    n++;
                }
            }
            gaze[sd][0] = (n == 0) ? 0.0 : (gaze[sd][0] / n);
            gaze[sd][1] = (n <= 1) ? 0.0 : (gaze[sd][1] / (n - 1));
            gaze[sd][2] = (n == 0) ? 0.0 : (gaze[sd][2] / n);
            gaze[sd][3] = (n <= 1) ? 0.0 : (gaze[sd][3] / (n - 1));
        }

        return new BeMusicStatistics(layout, spanLength, spans, averageDensity, maxDensity, ratings, primary,
                secondary, gaze);
    }

    /**
     * 時間を含む2つのスパン(index-1とindex)に数を加えます。
     * @param counts スパンごとの数
     * @param index 後のスパンのインデックス
     * @param count 加える数
     */
    private static void addSpan(int[] counts, int index, int count) {
        // The guard skips the earlier span for index 0, which has no earlier span.
        counts[index] += count;
        if (index > 0) {
            counts[index - 1] += count;
        }
    }

    /**
     * 要求されたレーティング種別の値を四捨五入して0-20000に収めて設定します。
     * @param ratings レーティング値
     * @param type レーティング種別
     * @param value 算出値
     */
    private void putRating(int[] ratings, BeMusicRatingType type, double value) {
        // Values for types that were not requested are dropped, so those entries stay 0; the rest
        // are clamped to 0..20000 before rounding.
        if (mRatingTypes.contains(type)) {
            ratings[type.getIndex()] = (int)Math.round(Math.max(0.0, Math.min(RATING_MAX, value)));
        }
    }
}
