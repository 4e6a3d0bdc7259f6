package com.brarivo.lib.bms.bemusic;

import java.util.List;

/**
 * 入力デバイス(スイッチとスクラッチ)です。
 * <p>各レーンは基準インデックスから連続する8個で、スイッチ1-7、スクラッチの順に並びます。</p>
 */
public enum BeMusicDevice {
    /** 1P スイッチ1 */
    SWITCH11(BeMusicLane.PRIMARY, 1),
    /** 1P スイッチ2 */
    SWITCH12(BeMusicLane.PRIMARY, 2),
    /** 1P スイッチ3 */
    SWITCH13(BeMusicLane.PRIMARY, 3),
    /** 1P スイッチ4 */
    SWITCH14(BeMusicLane.PRIMARY, 4),
    /** 1P スイッチ5 */
    SWITCH15(BeMusicLane.PRIMARY, 5),
    /** 1P スイッチ6 */
    SWITCH16(BeMusicLane.PRIMARY, 6),
    /** 1P スイッチ7 */
    SWITCH17(BeMusicLane.PRIMARY, 7),
    /** 1P スクラッチ */
    SCRATCH1(BeMusicLane.PRIMARY, 0),
    /** 2P スイッチ1 */
    SWITCH21(BeMusicLane.SECONDARY, 1),
    /** 2P スイッチ2 */
    SWITCH22(BeMusicLane.SECONDARY, 2),
    /** 2P スイッチ3 */
    SWITCH23(BeMusicLane.SECONDARY, 3),
    /** 2P スイッチ4 */
    SWITCH24(BeMusicLane.SECONDARY, 4),
    /** 2P スイッチ5 */
    SWITCH25(BeMusicLane.SECONDARY, 5),
    /** 2P スイッチ6 */
    SWITCH26(BeMusicLane.SECONDARY, 6),
    /** 2P スイッチ7 */
    SWITCH27(BeMusicLane.SECONDARY, 7),
    /** 2P スクラッチ */
    SCRATCH2(BeMusicLane.SECONDARY, 0);

    /** デバイス数 */
    static final int COUNT = 16;

    /** 全デバイス */
    private static final BeMusicDevice[] DEVICES = values();

    /** レーン */
    private final BeMusicLane mLane;
    /** スイッチ番号 */
    private final int mSwitchNumber;

    private BeMusicDevice(BeMusicLane lane, int switchNumber) {
        mLane = lane;
        mSwitchNumber = switchNumber;
    }

    /**
     * インデックスを取得します。
     * @return 0-15
     */
    public int getIndex() {
        // The index is the declaration order. Reordering the constants changes every index and the
        // arithmetic in getBaseIndex and of.
        return ordinal();
    }

    /**
     * インデックスからデバイスを取得します。
     * @param index インデックス (0-15)
     * @return デバイス
     * @throws IndexOutOfBoundsException インデックスが範囲外
     */
    public static BeMusicDevice fromIndex(int index) {
        // DEVICES caches values(), which returns a new array on each call.
        return DEVICES[index];
    }

    /**
     * レーンの先頭デバイスのインデックスを取得します。
     * @param lane レーン
     * @return PRIMARYは0、SECONDARYは8
     */
    public static int getBaseIndex(BeMusicLane lane) {
        // Each lane holds 8 consecutive devices, so 1P covers 0-7 and 2P 8-15, and COUNT must stay
        // 16.
        return lane.getIndex() * 8;
    }

    /**
     * レーン内のデバイスをスイッチ番号から取得します。
     * @param lane レーン
     * @param switchNumber スイッチ番号 (0はスクラッチ、1-7はスイッチ)
     * @return デバイス
     */
    static BeMusicDevice of(BeMusicLane lane, int switchNumber) {
        // Switches 1-7 sit at offsets 0-6 and the scratch at 7. For example, 2P switch 3 is 8 + 2
        // = 10, SWITCH23. switchNumber must be 0-7.
        return DEVICES[getBaseIndex(lane) + ((switchNumber == 0) ? 7 : switchNumber - 1)];
    }

    /**
     * レーンのスイッチ1-7を順に取得します。スクラッチは含みません。
     * @param lane レーン
     * @return スイッチのリスト
     */
    public static List<BeMusicDevice> getSwitches(BeMusicLane lane) {
        int base = getBaseIndex(lane);
        // The end index is exclusive, so base + 7 leaves out the scratch, and the returned list
        // cannot be modified.
        return List.of(DEVICES).subList(base, base + 7);
    }

    /**
     * レーンを取得します。
     * @return レーン
     */
    public BeMusicLane getLane() {
        return mLane;
    }

    /**
     * スイッチ番号を取得します。
     * @return 0はスクラッチ、1-7はスイッチ (奇数は白鍵、偶数は黒鍵)
     */
    public int getSwitchNumber() {
        return mSwitchNumber;
    }

    /**
     * スクラッチかを取得します。
     * @return スクラッチの場合true
     */
    public boolean isScratch() {
        return mSwitchNumber == 0;
    }
}
