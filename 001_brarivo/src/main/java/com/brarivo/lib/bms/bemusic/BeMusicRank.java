package com.brarivo.lib.bms.bemusic;

/**
 * 判定ランク (#RANK) です。
 */
public enum BeMusicRank {
    /** 範囲外の値 */
    OTHER(-1, "OTHER"),
    /** VERY HARD (0) */
    VERY_HARD(0, "VERY HARD"),
    /** HARD (1) */
    HARD(1, "HARD"),
    /** NORMAL (2) */
    NORMAL(2, "NORMAL"),
    /** EASY (3) */
    EASY(3, "EASY"),
    /** VERY EASY (4) */
    VERY_EASY(4, "VERY EASY");

    /** #RANK の値 */
    private final long mNativeValue;
    /** 表示名 */
    private final String mString;

    private BeMusicRank(long nativeValue, String string) {
        mNativeValue = nativeValue;
        mString = string;
    }

    /**
     * 表示名を取得します。
     * @return 表示名
     */
    public String getString() {
        return mString;
    }

    /**
     * #RANK の値から判定ランクを取得します。
     * @param value #RANK の値
     * @return 判定ランク、該当しない場合OTHER
     */
    static BeMusicRank fromNativeValue(long value) {
        for (var r : values()) {
            if (r.mNativeValue == value) {
                return r;
            }
        }
        // Values outside 0-4 give OTHER. An input of -1 matches OTHER in the loop, with the same
        // result.
        return OTHER;
    }
}
