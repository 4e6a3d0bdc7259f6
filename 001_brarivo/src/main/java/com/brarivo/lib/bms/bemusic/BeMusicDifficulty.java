package com.brarivo.lib.bms.bemusic;

/**
 * 譜面の難易度 (#DIFFICULTY) です。値は保存データのキーに使われるため変更しないこと。
 */
public enum BeMusicDifficulty {
    /** 未指定・その他 (0) */
    OTHER(0, "OTHER"),
    /** BEGINNER (1) */
    BEGINNER(1, "BEGINNER"),
    /** NORMAL (2) */
    NORMAL(2, "NORMAL"),
    /** HYPER (3) */
    HYPER(3, "HYPER"),
    /** ANOTHER (4) */
    ANOTHER(4, "ANOTHER"),
    /** INSANE (5) */
    INSANE(5, "INSANE");

    /** #DIFFICULTY の値 */
    private final long mNativeValue;
    /** 表示名 */
    private final String mString;

    private BeMusicDifficulty(long nativeValue, String string) {
        mNativeValue = nativeValue;
        mString = string;
    }

    /**
     * #DIFFICULTY の値を取得します。
     * @return #DIFFICULTY の値
     */
    public long getNativeValue() {
        return mNativeValue;
    }

    /**
     * 表示名を取得します。
     * @return 表示名
     */
    public String getString() {
        return mString;
    }

    /**
     * #DIFFICULTY の値から難易度を取得します。
     * @param value #DIFFICULTY の値
     * @return 難易度、該当しない場合OTHER
     */
    static BeMusicDifficulty fromNativeValue(long value) {
        // This is a linear scan. Any unlisted value, including negatives, maps to OTHER, just as 0
        // does, so unknown values are not an error.
        for (var d : values()) {
            if (d.mNativeValue == value) {
                return d;
            }
        }
        return OTHER;
    }
}
