package com.brarivo.app.jbmplay.graph;

import com.brarivo.lib.bms.bemusic.BeMusicLongNoteMode;
import com.brarivo.lib.bms.bemusic.BeMusicRatingType;
import com.brarivo.lib.bms.bemusic.BeMusicScratchMode;

import java.util.Arrays;

/**
 * 譜面レーティンググラフを作成するための各種パラメーターを保持するクラス。
 */
public class RatingChartParam {
    /** グラフのサイズ：最小値 */
    public static final int SIZE_MIN = 300;
    /** グラフのサイズ：最大値 */
    public static final int SIZE_MAX = 1500;

    /** データなし判定用の、すべて 0 のレーティング値配列 */
    private static final int[] RATINGS_0  = new int[7];

    /** グラフのサイズ [px] */
    private int mSize;
    /** 譜面ハッシュ値（MD5） */
    private String mMd5;
    /** 譜面フルタイトル */
    private String mFullTitle;
    /** レーティング値リスト */
    private int[] mRatings = new int[7];
    /** メインレーティング種別 */
    private BeMusicRatingType mPrimary;
    /** サブレーティング種別 */
    private BeMusicRatingType mSecondary;
    /** ロングノート種別 */
    private BeMusicLongNoteMode mLnMode;
    /** スクラッチ種別 */
    private BeMusicScratchMode mScrMode;
    /** SoFLAN有無 */
    private boolean mHasSoflan;
    /** STOP有無 */
    private boolean mHasStop;
    /** 地雷有無 */
    private boolean mHasMine;
    /** 雲ガイド線の有無 */
    private boolean mDrawGuide;
    /** データなしと判定された場合は true */
    private boolean mIsNoData;

    /**
     * コンストラクタ。
     *
     * @param size グラフのサイズ [px]
     * @param md5 譜面のハッシュ値（MD5）
     * @param fullTitle 譜面の完全タイトル
     * @param complex 複雑さ
     * @param power パワー
     * @param rhythm リズム
     * @param scratch スクラッチ
     * @param holding 保持率
     * @param gimmick ギミック
     * @param primary メインレーティング種別
     * @param secondary サブレーティング種別
     * @param lnMode ロングノート種別
     * @param scrMode スクラッチ種別
     * @param hasSoflan SoFLAN有無
     * @param hasStop STOP有無
     * @param hasMine 地雷有無
     * @param drawGuide 雲ガイド線表示フラグ
     */
    public RatingChartParam(int size, String md5, String fullTitle, int complex, int power, int rhythm, int scratch,
            int holding, int gimmick, BeMusicRatingType primary, BeMusicRatingType secondary, BeMusicLongNoteMode lnMode,
            BeMusicScratchMode scrMode, boolean hasSoflan, boolean hasStop, boolean hasMine, boolean drawGuide) {
        // 引数チェック
        if (size < SIZE_MIN || size > SIZE_MAX) {
            // Both bounds are inclusive. 300 and 1500 pass, while 299 and 1501 throw before any
            // field is set.
            throw new IllegalArgumentException(String.format("%dpx: Illegal rating chart size.", size));
        }

        // 引数を設定
        mSize = size;
        mMd5 = md5;
        mFullTitle = fullTitle;
        // Each rating is clamped to 0..20000 before it is stored, e.g. 25000 becomes 20000 and -3
        // becomes 0. The slot comes from getIndex(), and any of the seven slots not written here
        // stays 0.
        mRatings[BeMusicRatingType.COMPLEX.getIndex()] = Math.max(0, Math.min(20000, complex));
        mRatings[BeMusicRatingType.POWER.getIndex()] = Math.max(0, Math.min(20000, power));
        mRatings[BeMusicRatingType.RHYTHM.getIndex()] = Math.max(0, Math.min(20000, rhythm));
        mRatings[BeMusicRatingType.SCRATCH.getIndex()] = Math.max(0, Math.min(20000, scratch));
        mRatings[BeMusicRatingType.HOLDING.getIndex()] = Math.max(0, Math.min(20000, holding));
        mRatings[BeMusicRatingType.GIMMICK.getIndex()] = Math.max(0, Math.min(20000, gimmick));
        mPrimary = primary;
        mSecondary = secondary;
        mLnMode = lnMode;
        mScrMode = scrMode;
        mHasSoflan = hasSoflan;
        mHasStop = hasStop;
        mHasMine = hasMine;
        mDrawGuide = drawGuide;
        // The leading 0 pads the varargs array to seven values so that it can equal RATINGS_0.
        // Arrays.equals also compares length, so with only six values the all-zero case would
        // never match. The check sees the arguments as passed, before clamping.
        mIsNoData = isNoData(primary, secondary, 0, complex, power, rhythm, scratch, holding, gimmick);
    }

    /**
     * グラフのサイズ [px] を取得する。
     *
     * @return グラフのサイズ [px] を返す。
     */
    public final int getChartSize() {
        return mSize;
    }

    /**
     * 譜面のハッシュ値（MD5）を取得する。
     *
     * @return 譜面のハッシュ値（MD5）を返す。
     */
    public final String getMd5() {
        return mMd5;
    }

    /**
     * 譜面のフルタイトルを取得する。
     *
     * @return フルタイトルを返す。
     */
    public final String getTitle() {
        return mFullTitle;
    }

    /**
     * 指定したレーティング種別のレーティング値を取得する。
     *
     * @param ratingType レーティング種別
     * @return 指定されたレーティング種別のレーティング値を返す。
     */
    public final int getRating(BeMusicRatingType ratingType) {
        // ratingType must not be null. The value returned is the clamped one.
        return mRatings[ratingType.getIndex()];
    }

    /**
     * メインレーティング種別を取得する。
     *
     * @return メインレーティング種別を返す。
     */
    public final BeMusicRatingType getPrimary() {
        return mPrimary;
    }

    /**
     * サブレーティング種別を取得する。
     *
     * @return サブレーティング種別を返す。
     */
    public final BeMusicRatingType getSecondary() {
        return mSecondary;
    }

    /**
     * ロングノート種別を取得する。
     *
     * @return ロングノート種別を返す。
     */
    public final BeMusicLongNoteMode getLnMode() {
        return mLnMode;
    }

    /**
     * スクラッチ種別を取得する。
     *
     * @return スクラッチ種別を返す。
     */
    public final BeMusicScratchMode getScratchMode() {
        return mScrMode;
    }

    /**
     * SoFLAN有無を取得する。
     *
     * @return SoFLANがある場合は true, ない場合は false を返す。
     */
    public final boolean hasSoflan() {
        return mHasSoflan;
    }

    /**
     * STOP有無を取得する。
     *
     * @return STOP命令がある場合は true, ない場合は false を返す。
     */
    public final boolean hasStop() {
        return mHasStop;
    }

    /**
     * 地雷有無を取得する。
     *
     * @return 地雷ノートがある場合は true, ない場合は false を返す。
     */
    public final boolean hasMine() {
        return mHasMine;
    }

    /**
     * 雲ガイド線描画フラグを取得する。
     *
     * @return 雲ガイド線が表示される場合は true, されない場合は false を返す。
     */
    public final boolean isDrawGuide() {
        return mDrawGuide;
    }

    /**
     * 譜面としてデータなし種別かを取得する。
     * 
     * <p>
     * 以下のいずれかに該当する場合、データなしと判定する。
     * </p>
     * <ul>
     * <li>すべてのレーティング値が 0</li>
     * <li>メインレーティング種別またはサブレーティング種別が未設定</li>
     * </ul>
     *
     * @return データなしの場合は true, それ以外は false を返す。
     */
    public final boolean isNoData() {
        // This is computed once in the constructor and never changes, because no method here
        // writes the fields after construction.
        return mIsNoData;
    }

    /**
     * 指定したデータがデータなし種別か否かを判定する。
     * 
     * <p>
     * 以下のいずれかに該当する場合、データなしと判定する。
     * </p>
     * <ul>
     * <li>すべてのレーティング値が 0</li>
     * <li>メインレーティング種別またはサブレーティング種別が未設定</li>
     * </ul>
     *
     * @param primary メインレーティング種別
     * @param secondary サブレーティング種別
     * @param ratings レーティング値群
     * @return データなしの場合は true, それ以外は false を返す。
     */
    private static boolean isNoData(BeMusicRatingType primary, BeMusicRatingType secondary, int... ratings) {
        // Arrays.equals needs equal length and equal elements, so RATINGS_0 must stay as long as
        // the values passed in. Either type being null is enough for no data, whatever the values
        // are.
        return (Arrays.equals(ratings, RATINGS_0) || primary == null || secondary == null);
    }
}
