package com.brarivo.lib.bms.bemusic;

/**
 * 譜面統計情報の1つの期間(スパン)です。
 * <p>スパンiはi × スパン長 / 2 秒から始まるスパン長の期間で、隣のスパンと半分ずつ重なります。</p>
 */
public final class BeMusicTimeSpan {
    /** 開始時間 */
    private final double mBeginTime;
    /** ノート数 */
    private final int mNoteCount;
    /** 地雷数 */
    private final int mMineCount;

    /**
     * スパンを生成します。
     * @param beginTime 開始時間(秒)
     * @param noteCount ノート数
     * @param mineCount 地雷数
     */
    BeMusicTimeSpan(double beginTime, int noteCount, int mineCount) {
        mBeginTime = beginTime;
        mNoteCount = noteCount;
        mMineCount = mineCount;
    }

    /**
     * 開始時間を取得します。
     * @return 譜面先頭からの時間(秒)
     */
    public double getBeginTime() {
        return mBeginTime;
    }

    /**
     * スパン内のノート数を取得します。
     * @return ノート数 (譜面のノート数と同じ数え方)
     */
    public int getNoteCount() {
        return mNoteCount;
    }

    /**
     * スパン内の地雷数を取得します。
     * @return 地雷数
     */
    public int getMineCount() {
        return mMineCount;
    }
}
