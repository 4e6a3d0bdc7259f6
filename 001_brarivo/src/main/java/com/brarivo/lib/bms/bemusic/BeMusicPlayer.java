package com.brarivo.lib.bms.bemusic;

/**
 * プレイヤー数 (#PLAYER) です。
 */
public enum BeMusicPlayer {
    /** シングルプレイ (#PLAYER 1) */
    SINGLE(1, true, false),
    /** カップルプレイ (#PLAYER 2、2人で両レーンを使う) */
    COUPLE(2, false, true),
    /** ダブルプレイ (#PLAYER 3) */
    DOUBLE(3, false, true),
    /** バトルプレイ (#PLAYER 4、2人が同じ譜面を左右でプレイ) */
    BATTLE(4, false, false);

    /** #PLAYER の値 */
    private final long mNativeValue;
    /** シングルプレイか */
    private final boolean mSingle;
    /** ダブルプレイ(両レーンの譜面)か */
    private final boolean mDouble;

    private BeMusicPlayer(long nativeValue, boolean single, boolean dbl) {
        mNativeValue = nativeValue;
        mSingle = single;
        mDouble = dbl;
    }

    /**
     * シングルプレイかを取得します。
     * @return シングルプレイの場合true
     */
    public boolean isSinglePlay() {
        return mSingle;
    }

    /**
     * 両レーンを使う譜面かを取得します。
     * @return ダブルプレイ、カップルプレイの場合true
     */
    public boolean isDoublePlay() {
        // COUPLE counts as double play because its chart uses both lanes. BATTLE is neither single
        // nor double.
        return mDouble;
    }

    /**
     * #PLAYER の値からプレイヤー数を取得します。
     * @param value #PLAYER の値
     * @return プレイヤー数、該当しない場合null
     */
    static BeMusicPlayer fromNativeValue(long value) {
        for (var p : values()) {
            if (p.mNativeValue == value) {
                return p;
            }
        }
        // Unlike the rank and long note mode lookups, an unknown value gives null here, so callers
        // must check for it.
        return null;
    }
}
