package com.brarivo.lib.bms.bemusic;

import java.util.List;
import java.util.stream.Stream;

/**
 * 譜面の統計情報です。{@link BeMusicStatisticsBuilder}が生成し、生成後は変更されません。
 * <p>注視点と視野の値はレーン上の位置(1P側: スクラッチ0、スイッチ1-7 / 2P側: スイッチ1-7、スクラッチ8)で表し、
 * Rの付く値は2P側です。</p>
 */
public final class BeMusicStatistics {
    /** ノートレイアウト */
    private final BeMusicNoteLayout mLayout;
    /** スパン長 */
    private final double mSpanLength;
    /** スパン */
    private final List<BeMusicTimeSpan> mSpans;
    /** 平均密度 */
    private final double mAverageDensity;
    /** 最大密度 */
    private final double mMaxDensity;
    /** レーティング値 (インデックスは種別のインデックス) */
    private final int[] mRatings;
    /** 主傾向 */
    private final BeMusicRatingType mPrimary;
    /** 副傾向 */
    private final BeMusicRatingType mSecondary;
    /** 注視点、注視点の揺れ、視野幅、視野幅の揺れ (1P, 2Pの順) */
    private final double[][] mGaze;

    /**
     * 統計情報を生成します。
     * @param layout ノートレイアウト
     * @param spanLength スパン長(秒)
     * @param spans スパン
     * @param averageDensity 平均密度
     * @param maxDensity 最大密度
     * @param ratings レーティング値
     * @param primary 主傾向
     * @param secondary 副傾向
     * @param gaze 注視点と視野の値
     */
    BeMusicStatistics(BeMusicNoteLayout layout, double spanLength, List<BeMusicTimeSpan> spans, double averageDensity,
            double maxDensity, int[] ratings, BeMusicRatingType primary, BeMusicRatingType secondary, double[][] gaze) {
        mLayout = layout;
        mSpanLength = spanLength;
        // Copied so that later changes to the builder's list do not reach this object. List.copyOf
        // also rejects null elements.
        mSpans = List.copyOf(spans);
        mAverageDensity = averageDensity;
        mMaxDensity = maxDensity;
        // Cloned so the caller cannot change the ratings afterwards. The array must be indexable
        // by every getIndex() used in getRating.
        mRatings = ratings.clone();
        mPrimary = primary;
        mSecondary = secondary;
        // Only rows 0 (1P) and 1 (2P) are copied, and each row needs 4 values.
        mGaze = new double[][] { gaze[0].clone(), gaze[1].clone() };
    }

    /**
     * レーティング値を取得します。
     * @param ratingType レーティング種別
     * @return レーティング値 (0-20000)、算出を要求されていない種別は0
     */
    public int getRating(BeMusicRatingType ratingType) {
        // Types that were not requested stay at 0, because the builder only writes requested
        // entries.
        return mRatings[ratingType.getIndex()];
    }

    /**
     * 主傾向を取得します。
     * @return 最も高いレーティングの種別、無い場合null
     */
    public BeMusicRatingType getPrimaryTendency() {
        return mPrimary;
    }

    /**
     * 副傾向を取得します。
     * @return 2番目に高いレーティングの種別、無い場合null
     */
    public BeMusicRatingType getSecondaryTendency() {
        return mSecondary;
    }

    /**
     * 平均密度を取得します。
     * @return 総ノート数 / 演奏時間 (notes/s)
     */
    public double getAverageDensity() {
        return mAverageDensity;
    }

    /**
     * 最大密度を取得します。
     * @return 最もノートの多いスパンのノート数 / スパン長 (notes/s)
     */
    public double getMaxDensity() {
        return mMaxDensity;
    }

    /**
     * スパン長を取得します。
     * @return スパン長(秒)
     */
    public double getSpanLength() {
        return mSpanLength;
    }

    /**
     * スパンの数を取得します。
     * @return 演奏時間を覆うスパンの数、楽曲位置の無い譜面は0
     */
    public int getSpanCount() {
        // Zero when the chart has no points, since the builder then makes no spans.
        return mSpans.size();
    }

    /**
     * スパンを取得します。
     * @param index インデックス
     * @return スパン
     * @throws IndexOutOfBoundsException インデックスが範囲外
     */
    public BeMusicTimeSpan getSpan(int index) {
        return mSpans.get(index);
    }

    /**
     * スパンを時間順に列挙します。
     * @return スパンのストリーム (呼び出しごとに新しい)
     */
    public Stream<BeMusicTimeSpan> spans() {
        // mSpans is an unmodifiable copy, so a stream over it cannot change the spans.
        return mSpans.stream();
    }

    /**
     * 統計に使ったノートレイアウトを取得します。
     * @return ノートレイアウト
     */
    public BeMusicNoteLayout getNoteLayout() {
        return mLayout;
    }

    /**
     * 1P側の平均注視点を取得します。
     * @return ノートのあるスパンごとのノートの平均位置の平均
     */
    public double getAverageGazePoint() {
        // mGaze[side] holds: 0 gaze point, 1 gaze swing, 2 view width, 3 view width swing. Side 0
        // is 1P and side 1 is 2P.
        return mGaze[0][0];
    }

    /**
     * 2P側の平均注視点を取得します。
     * @return ノートのあるスパンごとのノートの平均位置の平均
     */
    public double getAverageGazePointR() {
        return mGaze[1][0];
    }

    /**
     * 1P側の注視点の平均の揺れを取得します。
     * @return ノートのあるスパンを時間順に並べた隣同士の注視点の差の絶対値の平均
     */
    public double getAverageGazeSwingley() {
        return mGaze[0][1];
    }

    /**
     * 2P側の注視点の平均の揺れを取得します。
     * @return ノートのあるスパンを時間順に並べた隣同士の注視点の差の絶対値の平均
     */
    public double getAverageGazeSwingleyR() {
        return mGaze[1][1];
    }

    /**
     * 1P側の平均視野幅を取得します。
     * @return ノートのあるスパンごとのノートの位置の幅(最大 - 最小)の平均
     */
    public double getAverageViewWidth() {
        return mGaze[0][2];
    }

    /**
     * 2P側の平均視野幅を取得します。
     * @return ノートのあるスパンごとのノートの位置の幅(最大 - 最小)の平均
     */
    public double getAverageViewWidthR() {
        return mGaze[1][2];
    }

    /**
     * 1P側の視野幅の平均の揺れを取得します。
     * @return ノートのあるスパンを時間順に並べた隣同士の視野幅の差の絶対値の平均
     */
    public double getAverageViewSwingley() {
        return mGaze[0][3];
    }

    /**
     * 2P側の視野幅の平均の揺れを取得します。
     * @return ノートのあるスパンを時間順に並べた隣同士の視野幅の差の絶対値の平均
     */
    public double getAverageViewSwingleyR() {
        return mGaze[1][3];
    }
}
