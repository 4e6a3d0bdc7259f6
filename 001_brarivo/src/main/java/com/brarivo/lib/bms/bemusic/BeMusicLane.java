package com.brarivo.lib.bms.bemusic;

/**
 * 入力デバイスの配置されるレーン(プレイヤー側)です。
 */
public enum BeMusicLane {
    /** 1P側 (左) */
    PRIMARY(0),
    /** 2P側 (右) */
    SECONDARY(1);

    /** レーン数 */
    public static final int COUNT = 2;

    /** インデックス */
    private final int mIndex;

    private BeMusicLane(int index) {
        mIndex = index;
    }

    /**
     * インデックスを取得します。
     * @return PRIMARYは0、SECONDARYは1
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * インデックスからレーンを取得します。
     * @param index インデックス
     * @return レーン
     * @throws IndexOutOfBoundsException インデックスが範囲外
     */
    public static BeMusicLane fromIndex(int index) {
        // Relies on declaration order matching the index: PRIMARY is 0 and SECONDARY is 1. Any
        // other value throws from the array access.
        return values()[index];
    }
}
