/*
 * Turns the content's notes into a chart by walking each measure in order and making one point per
 * distinct note position, plus position 0 for the barline when asked. Each point gets its tick,
 * elapsed time, BPM, scroll and stop, and whichever elements the seek flags allow. A point is kept
 * only if it holds a chosen element or changes BPM or stop. Long notes are paired across points
 * through per-device arrays, and LN-channel starts left open at the end become plain notes. The
 * setters should be called before createChart, which reads the flags and creators once per build.
 */
package com.brarivo.lib.bms.bemusic;

import com.brarivo.lib.bms.BmsContent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * BMSコンテンツから譜面({@link BeMusicChart})を構築します。
 */
public class BeMusicChartBuilder {
    /** BMSコンテンツ */
    private final BmsContent mContent;
    /** 小節線 */
    private boolean mSeekBarline;
    /** 可視ノート */
    private boolean mSeekVisible;
    /** 不可視ノート */
    private boolean mSeekInvisible;
    /** 地雷 */
    private boolean mSeekMine;
    /** BGM */
    private boolean mSeekBgm;
    /** BGA */
    private boolean mSeekBga;
    /** テキスト */
    private boolean mSeekText;
    /** 楽曲位置の生成器 */
    private Supplier<? extends BeMusicPoint> mPointCreator = BeMusicPoint::new;
    /** 譜面の生成器 */
    private Supplier<? extends BeMusicChart> mChartCreator = BeMusicChart::new;

    /**
     * 譜面ビルダーを生成します。既定ではどの要素も含めません。
     * @param content BMSコンテンツ
     */
    public BeMusicChartBuilder(BmsContent content) {
        // Read only inside createChart; the builder itself holds no chart state between builds.
        mContent = content;
    }

    /**
     * 小節線を含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekBarline(boolean seek) {
        mSeekBarline = seek;
        return this;
    }

    /**
     * 可視ノートを含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekVisible(boolean seek) {
        mSeekVisible = seek;
        return this;
    }

    /**
     * 不可視ノートを含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekInvisible(boolean seek) {
        mSeekInvisible = seek;
        return this;
    }

    /**
     * 地雷を含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekMine(boolean seek) {
        mSeekMine = seek;
        return this;
    }

    /**
     * BGMを含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekBgm(boolean seek) {
        mSeekBgm = seek;
        return this;
    }

    /**
     * BGA(BGA, レイヤー, ミス時)を含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekBga(boolean seek) {
        mSeekBga = seek;
        return this;
    }

    /**
     * テキストを含めるかを設定します。
     * @param seek 含める場合true
     * @return このビルダー
     */
    public BeMusicChartBuilder setSeekText(boolean seek) {
        mSeekText = seek;
        return this;
    }

    /**
     * 楽曲位置の生成器を設定します。全楽曲位置がこの生成器で作られます。
     * @param creator 生成器
     * @return このビルダー
     */
    public BeMusicChartBuilder setPointCreator(Supplier<? extends BeMusicPoint> creator) {
        mPointCreator = creator;
        return this;
    }

    /**
     * 譜面の生成器を設定します。
     * @param creator 生成器
     * @return このビルダー
     */
    public BeMusicChartBuilder setChartCreator(Supplier<? extends BeMusicChart> creator) {
        mChartCreator = creator;
        return this;
    }

    /**
     * 譜面を構築します。最後に{@link BeMusicChart#onCreate()}を呼びます。
     * <p>BPM変化、停止、スクロール速度変化の位置は設定に関わらず楽曲位置になります。
     * ロングノートは #LNOBJ (直前の同じデバイスの通常ノートを開始にする)と、LNチャンネル(値のある2つで開始と終了)で作られます。
     * 終了の無いLNチャンネルの開始は通常ノートになります。同じ位置・デバイスのノートは先のものを採ります。</p>
     * @return 譜面
     */
    public BeMusicChart createChart() {
        var lnMode = BeMusicLongNoteMode.fromNativeValue(mContent.<Long>getMeta(BeMusicMeta.LNMODE));
        // The kind of LN end depends on #LNMODE: LN mode gives LONG_OFF, any other mode gives
        // CHARGE_OFF.
        var tailType = (lnMode == BeMusicLongNoteMode.LN) ? BeMusicNoteType.LONG_OFF : BeMusicNoteType.CHARGE_OFF;
        double initialBpm = mContent.<Double>getMeta(BeMusicMeta.BPM);
        // The #LNOBJ values go into a set so each visible note can be checked with one contains
        // lookup.
        var lnObjs = new HashSet<Long>(mContent.<Long>getMultipleMetas(BeMusicMeta.LNOBJ));
        var notes = mContent.getNotes();
        int measureCount = mContent.getMeasureCount();

        var points = new ArrayList<BeMusicPoint>();
        // Both arrays are indexed by device index. lastBeat holds the point with the last plain
        // visible note; openLn holds the point whose LN-channel start has no end yet.
        var lastBeat = new BeMusicPoint[BeMusicDevice.COUNT];
        var openLn = new BeMusicPoint[BeMusicDevice.COUNT];
        double bpm = initialBpm;
        double scroll = 1.0;
        // prevAbs, prevTime and prevStop carry the last visited point forward, so each time is
        // built from the one before it. measureTop counts measures scaled by their lengths.
        double prevAbs = 0.0;
        double prevTime = 0.0;
        double prevStop = 0.0;
        double measureTop = 0.0;
        // ni moves forward only. Notes are read while their measure equals m, so they must come
        // sorted by measure and then by position.
        int ni = 0;
        for (int m = 0; m < measureCount; m++) {
            double length = mContent.getMeasureLength(m);
            // 小節内の位置を順に処理する (小節線は位置0)
            var positions = new TreeSet<Double>();
            if (mSeekBarline) {
                positions.add(0.0);
            }
            int ne = ni;
            while ((ne < notes.size()) && (notes.get(ne).measure() == m)) {
                positions.add(notes.get(ne).position());
                ne++;
            }
            for (double pos : positions) {
                // Example: measureTop 2.0, pos 0.5, length 0.75 gives abs 2.375.
                double abs = measureTop + pos * length;
                // One measure unit is 4 beats of 60/bpm seconds, using the BPM from before this
                // point. A 1.0-unit gap at 120 BPM adds 2.0 s, plus the previous point's stop.
                double time = prevTime + (abs - prevAbs) * 4.0 * 60.0 / bpm + prevStop;
                var pt = mPointCreator.get();
                pt.mMeasure = m;
                // 192 ticks make one full measure. For example, pos 0.5 with length 1.0 gives tick
                // 96.
                pt.mTick = pos * length * 192.0;
                pt.mTime = time;
                pt.mBarline = mSeekBarline && (pos == 0.0);
                boolean include = pt.mBarline;
                double newBpm = bpm;
                double stopValue = 0.0;
                // This consumes every note at this position. Among several BPM or STOP notes here,
                // the last one that resolves wins.
                for (; (ni < ne) && (notes.get(ni).position() == pos); ni++) {
                    var note = notes.get(ni);
                    int ch = note.channel();
                    int value = note.value();
                    if ((ch == BeMusicSpec.CH_BPM) || (ch == BeMusicSpec.CH_BPM_LEGACY)) {
                        Double b = mContent.resolveBpm(note);
                        newBpm = (b == null) ? newBpm : b;
                    } else if (ch == BeMusicSpec.CH_STOP) {
                        Number s = mContent.getIndexedMeta(BeMusicMeta.STOP, value);
                        stopValue = (s == null) ? stopValue : s.doubleValue();
                    } else if (ch == BeMusicSpec.CH_SCROLL) {
                        Number s = mContent.getIndexedMeta(BeMusicMeta.SCROLL, value);
                        // Scroll is marked only when it actually changes, so a repeated value adds
                        // no point.
                        if ((s != null) && (s.doubleValue() != scroll)) {
                            scroll = s.doubleValue();
                            pt.mHasScroll = include = true;
                        }
                    } else if (ch == BeMusicSpec.CH_BGM) {
                        if (mSeekBgm) {
                            pt.addBgm(value);
                            include = true;
                        }
                    } else if ((ch == BeMusicSpec.CH_BGA) || (ch == BeMusicSpec.CH_BGA_LAYER) || (ch == BeMusicSpec.CH_BGA_MISS)) {
                        if (mSeekBga) {
                            // Each BGA channel overwrites only its own field.
                            pt.mBga = (ch == BeMusicSpec.CH_BGA) ? value : pt.mBga;
                            pt.mLayer = (ch == BeMusicSpec.CH_BGA_LAYER) ? value : pt.mLayer;
                            pt.mMiss = (ch == BeMusicSpec.CH_BGA_MISS) ? value : pt.mMiss;
                            include = true;
                        }
                    } else if (ch == BeMusicSpec.CH_TEXT) {
                        if (mSeekText) {
                            pt.mText = java.util.Objects.requireNonNullElse(mContent.getIndexedMeta(BeMusicMeta.TEXT, value), "");
                            include = true;
                        }
                    } else if (isNoteChannel(ch)) {
                        // The |= keeps include true once any earlier element has set it.
                        include |= putNote(pt, ch, value, lnObjs, tailType, lastBeat, openLn);
                    }
                }
                // This is compared before bpm is replaced, so it detects a change at this point.
                pt.mHasBpm = newBpm != bpm;
                bpm = newBpm;
                pt.mBpm = bpm;
                pt.mScroll = scroll;
                // A stop value in 192nds of a measure becomes seconds at the new BPM. Example: 48
                // at 120 BPM is 48*240/192/120 = 0.5 s.
                pt.mStop = stopValue * 60.0 * 4.0 / 192.0 / bpm;
                if (include || pt.mHasBpm || pt.hasStop()) {
                    points.add(pt);
                }
                // These are updated even for dropped points, so later times still count the gaps
                // and stops.
                prevAbs = abs;
                prevTime = time;
                prevStop = pt.mStop;
            }
            ni = ne;
            measureTop += length;
        }

        // 終了の無いロングノート開始は通常ノートにする
        for (int i = 0; i < BeMusicDevice.COUNT; i++) {
            // An unmatched LN-channel start is set again as BEAT, keeping its value.
            if (openLn[i] != null) {
                var device = BeMusicDevice.fromIndex(i);
                openLn[i].setNote(device, BeMusicNoteType.BEAT, openLn[i].getVisibleValue(device));
            }
        }

        BeMusicChart chart = mChartCreator.get();
        // setup must run before onCreate, so that onCreate sees the points.
        chart.setup(points, lnMode, initialBpm);
        chart.onCreate();
        return chart;
    }

    /**
     * BeMusicのノートチャンネルかを判定します。
     * @param ch チャンネル番号
     * @return 可視・不可視・LN・地雷のチャンネルの場合true
     */
    private static boolean isNoteChannel(int ch) {
        // The channel is split into two base-36 digits, and both must appear in their table.
        // binarySearch needs NOTE_HIGH and NOTE_LOW sorted ascending.
        return (java.util.Arrays.binarySearch(BeMusicSpec.NOTE_HIGH, ch / 36) >= 0)
                && (java.util.Arrays.binarySearch(BeMusicSpec.NOTE_LOW, ch % 36) >= 0);
    }

    /**
     * ノートチャンネルの値を楽曲位置に設定します。
     * @return 楽曲位置に含める要素を設定した場合true
     */
    private boolean putNote(BeMusicPoint pt, int ch, int value, Set<Long> lnObjs, BeMusicNoteType tailType,
            BeMusicPoint[] lastBeat, BeMusicPoint[] openLn) {
        int hi = ch / 36;
        int lo = ch % 36;
        // An even high digit maps to the 2P lane and an odd one to the 1P lane.
        var lane = ((hi % 2) == 0) ? BeMusicLane.SECONDARY : BeMusicLane.PRIMARY;
        // A low digit of 6 is the scratch, 1-5 map straight across, and 8 and 9 become switches 6
        // and 7.
        var device = BeMusicDevice.of(lane, (lo == 6) ? 0 : (lo <= 5) ? lo : lo - 2);
        int di = device.getIndex();
        // The first note placed at a position and device wins, and later visible, LN or mine notes
        // there are ignored.
        boolean occupied = pt.getVisibleNoteType(device) != BeMusicNoteType.NONE;
        switch (hi) {
        case 1, 2 -> {
            if (!mSeekVisible || occupied) {
                return false;
            }
            if (lnObjs.contains((long) value)) {
                // #LNOBJ: 直前の通常ノートを開始にし、この位置を終了にする
                if (lastBeat[di] == null) {
                    // An #LNOBJ end with no earlier plain note on its device is dropped.
                    return false;
                }
                // The earlier plain note becomes the LN start with its own value. Clearing
                // lastBeat keeps the next #LNOBJ from reusing it.
                lastBeat[di].setNote(device, BeMusicNoteType.LONG_ON, lastBeat[di].getVisibleValue(device));
                lastBeat[di] = null;
                pt.setNote(device, tailType, value);
            } else {
                pt.setNote(device, BeMusicNoteType.BEAT, value);
                lastBeat[di] = pt;
            }
            return true;
        }
        case 3, 4 -> {
            if (mSeekInvisible) {
                pt.setInvisible(device, value);
            }
            // Invisible notes ignore occupancy, and they count for inclusion only when they are
            // sought.
            return mSeekInvisible;
        }
        case 5, 6 -> {
            if (!mSeekVisible || occupied) {
                return false;
            }
            // Values on an LN channel alternate per device between start and end.
            if (openLn[di] == null) {
                pt.setNote(device, BeMusicNoteType.LONG_ON, value);
                openLn[di] = pt;
            } else {
                pt.setNote(device, tailType, value);
                openLn[di] = null;
            }
            // This stops a later #LNOBJ from pairing with a plain note placed before this
            // LN-channel note.
            lastBeat[di] = null;
            return true;
        }
        // The remaining high digits that isNoteChannel accepts are taken as mines.
        default -> {
            if (!mSeekMine || occupied) {
                return false;
            }
            pt.setNote(device, BeMusicNoteType.MINE, value);
            return true;
        }
        }
    }
}
