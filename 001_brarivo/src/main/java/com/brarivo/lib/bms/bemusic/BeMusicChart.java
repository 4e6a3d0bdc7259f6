/*
 * Holds a time-ordered list of points and statistics that are derived from them once. setup copies
 * the points and counts notes per device, long notes, mines and BPM, scroll and stop changes, then
 * finds the play time and the primary BPM; the getters only read these fields. The lookup methods
 * binary-search the list, so they rely on the points being sorted both by time and by measure and
 * tick.
 */
package com.brarivo.lib.bms.bemusic;

import com.brarivo.lib.bms.BmsException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * 時間順に並んだ楽曲位置({@link BeMusicPoint})の集合である譜面です。
 * <p>{@link BeMusicChartBuilder}が構築し、構築後は変更されません。</p>
 */
public class BeMusicChart implements Iterable<BeMusicPoint> {
    /** 楽曲位置 */
    private List<BeMusicPoint> mPoints = List.of();
    /** デバイスごとのノート数 */
    private final int[] mNoteCounts = new int[BeMusicDevice.COUNT];
    /** 総ノート数 */
    private int mNoteCount;
    /** ロングノート数 */
    private int mLongNoteCount;
    /** 地雷数 */
    private int mMineCount;
    /** BPM変化数 */
    private int mChangeBpmCount;
    /** スクロール速度変化数 */
    private int mChangeScrollCount;
    /** 停止数 */
    private int mStopCount;
    /** BGAがあるか */
    private boolean mHasBga;
    /** 演奏時間 */
    private double mPlayTime;
    /** 主BPM */
    private double mPrimaryBpm;
    /** スクラッチ種別 */
    private BeMusicScratchMode mScratchMode = BeMusicScratchMode.REGULAR;

    /**
     * 空の譜面を生成します。
     */
    public BeMusicChart() {
    }

    /**
     * 構築完了後に1度だけ呼ばれます。全楽曲位置が設定済みです。
     */
    protected void onCreate() {
        // 既定では何もしない
    }

    /**
     * 楽曲位置を設定し、集計値を算出します。
     * @param points 時間順の楽曲位置
     * @param lnMode ロングノーツ種別
     * @param initialBpm 初期BPM
     */
    void setup(List<BeMusicPoint> points, BeMusicLongNoteMode lnMode, double initialBpm) {
        // The caller's list is copied into an unmodifiable one, and the counters are added to from
        // their initial zeros, so setup assumes a freshly built chart.
        mPoints = List.copyOf(points);
        var bpmTimes = new LinkedHashMap<Double, Double>();
        for (var pt : mPoints) {
            for (int i = 0; i < BeMusicDevice.COUNT; i++) {
                var device = BeMusicDevice.fromIndex(i);
                var type = pt.getVisibleNoteType(device);
                // Beats, long-note ends and charge ends count 1; a long-note head counts 1 except
                // in LN mode. Example: one long note adds 1 to the total in LN mode and 2 in other
                // modes.
                int add = switch (type) {
                case BEAT, LONG_OFF, CHARGE_OFF -> 1;
                case LONG_ON -> (lnMode == BeMusicLongNoteMode.LN) ? 0 : 1;
                default -> 0;
                };
                mNoteCounts[i] += add;
                mNoteCount += add;
                mLongNoteCount += type.isLongNoteHead() ? 1 : 0;
                mMineCount += (type == BeMusicNoteType.MINE) ? 1 : 0;
                // Any long-note head on a scratch device switches the whole chart to BACKSPIN.
                if (type.isLongNoteHead() && device.isScratch()) {
                    mScratchMode = BeMusicScratchMode.BACKSPIN;
                }
            }
            mChangeBpmCount += pt.hasBpm() ? 1 : 0;
            mChangeScrollCount += pt.mHasScroll ? 1 : 0;
            mStopCount += pt.hasStop() ? 1 : 0;
            mHasBga |= pt.hasBga();
            // The one-element array lets the lambda set a flag from inside enumSounds.
            boolean[] sound = { false };
            pt.enumSounds((p, v) -> sound[0] = true);
            // The play time ends as the time of the last point with a sound, a movement note on
            // either lane or a mine; it stays 0 if there is none.
            if (sound[0] || pt.hasMovementNote(BeMusicLane.PRIMARY) || pt.hasMovementNote(BeMusicLane.SECONDARY)
                    || hasMine(pt)) {
                mPlayTime = pt.getTime();
            }
        }

        // 主BPM: 演奏時間内で最も長く使われたBPM (同じ長さは先に現れた方)
        double prevTime = 0.0;
        double prevBpm = initialBpm;
        bpmTimes.put(prevBpm, 0.0);
        // Each gap between points is credited to the BPM in effect before the later point, with
        // times capped at the play time so later points add 0. Example: initial 150, a change to
        // 200 at 10 s, a last point at 30 s and play time 30 s: 150 gets 10 s, 200 gets 20 s, so
        // 200 is primary.
        for (var pt : mPoints) {
            double t = Math.min(pt.getTime(), mPlayTime);
            bpmTimes.merge(prevBpm, t - prevTime, Double::sum);
            prevTime = t;
            prevBpm = pt.getCurrentBpm();
        }
        mPrimaryBpm = initialBpm;
        double longest = -1.0;
        for (Map.Entry<Double, Double> e : bpmTimes.entrySet()) {
            // Strictly greater keeps the earlier entry on ties; the initial BPM is inserted first,
            // so it wins a tie.
            if (e.getValue() > longest) {
                longest = e.getValue();
                mPrimaryBpm = e.getKey();
            }
        }
    }

    /**
     * Lets setup keep points that hold only mines inside the play time.
     */
    private static boolean hasMine(BeMusicPoint pt) {
        for (int i = 0; i < BeMusicDevice.COUNT; i++) {
            if (pt.getVisibleNoteType(BeMusicDevice.fromIndex(i)) == BeMusicNoteType.MINE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Iterator<BeMusicPoint> iterator() {
        return mPoints.iterator();
    }

    /**
     * 楽曲位置を時間順に列挙します。
     * @return 楽曲位置のストリーム (呼び出しごとに新しい)
     */
    public Stream<BeMusicPoint> points() {
        return mPoints.stream();
    }

    /**
     * 楽曲位置の数を取得します。
     * @return 楽曲位置の数
     */
    public int getPointCount() {
        return mPoints.size();
    }

    /**
     * 楽曲位置を取得します。
     * @param index インデックス
     * @return 楽曲位置 (構築時のポイント生成器が作ったもの)
     */
    public BeMusicPoint getPoint(int index) {
        return mPoints.get(index);
    }

    /**
     * 条件に合う最初の楽曲位置のインデックスを取得します。
     * @param tester 条件
     * @return インデックス、無い場合-1
     */
    public int indexOf(Predicate<BeMusicPoint> tester) {
        for (int i = 0; i < mPoints.size(); i++) {
            if (tester.test(mPoints.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 指定時間以前の最後の楽曲位置のインデックスを取得します。
     * @param time 時間(秒)
     * @return インデックス、無い場合-1
     */
    public int floorPointOf(double time) {
        // Upper-bound search on time: lo ends at the first point later than time, so lo - 1 is the
        // last point at or before it, or -1 when all are later. Example: times 0, 1, 2 and time
        // 1.5 give 1.
        int lo = 0;
        int hi = mPoints.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (mPoints.get(mid).getTime() <= time) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo - 1;
    }

    /**
     * 指定位置以前の最後の楽曲位置のインデックスを取得します。
     * @param measure 小節番号
     * @param tick 刻み位置
     * @return インデックス、無い場合-1
     */
    public int floorPointOf(int measure, double tick) {
        // Example: with points at (0,0), (0,48) and (1,0), the position (0,48) gives upperBound 2,
        // so index 1.
        return upperBound(measure, tick) - 1;
    }

    /**
     * 指定位置以降の最初の楽曲位置のインデックスを取得します。
     * @param measure 小節番号
     * @param tick 刻み位置
     * @return インデックス、無い場合-1
     */
    public int ceilPointOf(int measure, double tick) {
        // Lower-bound search: lo ends at the first point not before the position; with the points
        // above, (0,10) gives 1, and a position past the last point gives -1.
        int lo = 0;
        int hi = mPoints.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compare(mPoints.get(mid), measure, tick) < 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return (lo < mPoints.size()) ? lo : -1;
    }

    private int upperBound(int measure, double tick) {
        int lo = 0;
        int hi = mPoints.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compare(mPoints.get(mid), measure, tick) <= 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Orders by measure first, then by tick within a measure.
     */
    private static int compare(BeMusicPoint pt, int measure, double tick) {
        int c = Integer.compare(pt.getMeasure(), measure);
        return (c != 0) ? c : Double.compare(pt.getTick(), tick);
    }

    /**
     * 演奏時間を取得します。
     * @return 最後のノートまたは音声の時間(秒)
     */
    public double getPlayTime() {
        return mPlayTime;
    }

    /**
     * 最後の音声が鳴り終わる時間を算出します。
     * @param soundDuration サウンド値から音声の長さ(秒)を返す関数
     * @return 演奏時間と全音声の終了時間のうち最も遅い時間(秒)
     */
    public double computeActualPlayTime(IntToDoubleFunction soundDuration) {
        // Each sound is extended by the duration the caller gives for its value, and the latest
        // end, never earlier than the play time, is returned.
        double[] end = { mPlayTime };
        for (var pt : mPoints) {
            pt.enumSounds((p, v) -> end[0] = Math.max(end[0], p.getTime() + soundDuration.applyAsDouble(v)));
        }
        return end[0];
    }

    /**
     * 譜面の音声と#WAVの定義からハッシュ値(SHA-256)を生成します。
     * @param wavs #WAVのインデックスとファイル名
     * @return ハッシュ値
     */
    public byte[] generateAudioHash(Map<Integer, String> wavs) {
        var sb = new StringBuilder();
        for (var pt : mPoints) {
            pt.enumSounds((p, v) -> {
                var dev = BeMusicSound.getDevice(v);
                // Each sound adds a line with its time, its value shifted right by 25 bits, its
                // device index or -1, and the #WAV file name of its track or an empty string;
                // lines follow point order, so that order feeds into the hash.
                sb.append(p.getTime()).append(':').append(v >>> 25).append(':')
                        .append((dev == null) ? -1 : dev.getIndex()).append(':')
                        .append(wavs.getOrDefault(BeMusicSound.getTrackId(v), "")).append('\n');
            });
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected in practice.
            throw new BmsException("SHA-256 is not available");
        }
    }

    /**
     * BPMが変化するかを取得します。
     * @return 変化する場合true
     */
    public boolean hasChangeBpm() {
        return mChangeBpmCount > 0;
    }

    /**
     * BPM変化の数を取得します。
     * @return BPM変化の数
     */
    public int getChangeBpmCount() {
        return mChangeBpmCount;
    }

    /**
     * スクロール速度変化の数を取得します。
     * @return スクロール速度変化の数
     */
    public int getChangeScrollCount() {
        return mChangeScrollCount;
    }

    /**
     * 速度変化(BPMまたはスクロール速度)があるかを取得します。
     * @return 速度変化がある場合true
     */
    public boolean hasChangeSpeed() {
        return (mChangeBpmCount + mChangeScrollCount) > 0;
    }

    /**
     * 停止があるかを取得します。
     * @return 停止がある場合true
     */
    public boolean hasStop() {
        return mStopCount > 0;
    }

    /**
     * 停止の数を取得します。
     * @return 停止の数
     */
    public int getStopCount() {
        return mStopCount;
    }

    /**
     * 地雷があるかを取得します。
     * @return 地雷がある場合true
     */
    public boolean hasMine() {
        return mMineCount > 0;
    }

    /**
     * 地雷の数を取得します。
     * @return 地雷の数
     */
    public int getMineCount() {
        return mMineCount;
    }

    /**
     * ロングノートがあるかを取得します。
     * @return ロングノートがある場合true
     */
    public boolean hasLongNote() {
        return mLongNoteCount > 0;
    }

    /**
     * ロングノートの数を取得します。
     * @return ロングノート開始の数
     */
    public int getLongNoteCount() {
        return mLongNoteCount;
    }

    /**
     * ギミックがあるかを取得します。
     * @return BPM変化、スクロール速度変化、停止、地雷のいずれかがある場合true
     */
    public boolean hasGimmick() {
        return hasChangeSpeed() || hasStop() || hasMine();
    }

    /**
     * BGAがあるかを取得します。
     * @return BGAのある楽曲位置がある場合true
     */
    public boolean hasBga() {
        return mHasBga;
    }

    /**
     * 主BPMを取得します。
     * @return 演奏時間内で最も長く使われたBPM
     */
    public double getPrimaryBpm() {
        return mPrimaryBpm;
    }

    /**
     * 総ノート数を取得します。
     * <p>通常ノート、ロングノート終了は1、ロングノート開始は#LNMODEがLN以外の場合のみ1と数えます。</p>
     * @return 総ノート数
     */
    public int getNoteCount() {
        return mNoteCount;
    }

    /**
     * デバイスのノート数を取得します。
     * @param device デバイス
     * @return ノート数
     */
    public int getNoteCount(BeMusicDevice device) {
        return mNoteCounts[device.getIndex()];
    }

    /**
     * 推奨TOTAL値(1)を取得します。
     * @return 7.605 × N / (0.01 × N + 6.5) (Nは総ノート数)
     */
    public double getRecommendTotal1() {
        // Example: N = 1000 gives 7605 / 16.5, about 460.9; N = 0 gives 0.
        return 7.605 * mNoteCount / (0.01 * mNoteCount + 6.5);
    }

    /**
     * 推奨TOTAL値(2)を取得します。
     * @return 160 + (N + min(max(N - 400, 0), 200)) × 0.16 (Nは総ノート数)
     */
    public double getRecommendTotal2() {
        // The bonus term grows from 0 at 400 notes to its cap of 200 at 600. Example: N = 500
        // gives 160 + 600 × 0.16 = 256, and N = 1000 gives 160 + 1200 × 0.16 = 352.
        return 160.0 + (mNoteCount + Math.min(Math.max(mNoteCount - 400, 0), 200)) * 0.16;
    }

    /**
     * スクラッチ種別を取得します。
     * @return スクラッチ種別
     */
    public BeMusicScratchMode getScratchMode() {
        return mScratchMode;
    }
}
