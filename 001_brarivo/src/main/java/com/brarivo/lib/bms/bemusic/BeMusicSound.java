package com.brarivo.lib.bms.bemusic;

/**
 * ノートの音声を表す整数値(サウンド値)を扱います。
 * <p>ビット0-15はトラックID(#WAVのインデックス)、16-20はデバイスのインデックス+1(0はデバイス無し)、
 * 21-24はノート種別、25-26は種類(1:可視ノート, 2:不可視ノート, 3:BGM)です。</p>
 */
public final class BeMusicSound {
    /** 種類: 可視ノート */
    static final int VISIBLE = 1;
    /** 種類: 不可視ノート */
    static final int INVISIBLE = 2;
    /** 種類: BGM */
    static final int BGM = 3;

    /** ノート種別 */
    private static final BeMusicNoteType[] NOTE_TYPES = BeMusicNoteType.values();

    private BeMusicSound() {
    }

    /**
     * サウンド値を生成します。
     * @param kind 種類
     * @param device デバイス (BGMはnull)
     * @param noteType ノート種別
     * @param trackId トラックID
     * @return サウンド値
     */
    static int make(int kind, BeMusicDevice device, BeMusicNoteType noteType, int trackId) {
        // The device is stored as index + 1 so that 0 can mean "no device"; BGM passes null and
        // gets 0.
        int dev = (device == null) ? 0 : device.getIndex() + 1;
        // trackId keeps only its low 16 bits. Example: make(VISIBLE, device with index 0, ordinal
        // 2, 5) = (1 << 25) | (2 << 21) | (1 << 16) | 5.
        return (kind << 25) | (noteType.ordinal() << 21) | (dev << 16) | (trackId & 0xffff);
    }

    /**
     * トラックID(#WAVのインデックス)を取得します。
     * @param value サウンド値
     * @return トラックID
     */
    public static int getTrackId(int value) {
        return value & 0xffff;
    }

    /**
     * 可視ノートの音声かを取得します。
     * @param value サウンド値
     * @return 可視ノートの場合true
     */
    public static boolean isVisible(int value) {
        // No mask is needed because make puts nothing above the two kind bits.
        return (value >>> 25) == VISIBLE;
    }

    /**
     * 不可視ノートの音声かを取得します。
     * @param value サウンド値
     * @return 不可視ノートの場合true
     */
    public static boolean isInvisible(int value) {
        return (value >>> 25) == INVISIBLE;
    }

    /**
     * BGMかを取得します。
     * @param value サウンド値
     * @return BGMの場合true
     */
    public static boolean isBgm(int value) {
        return (value >>> 25) == BGM;
    }

    /**
     * ノートのデバイスを取得します。
     * @param value サウンド値
     * @return デバイス、BGMの場合null
     */
    public static BeMusicDevice getDevice(int value) {
        int dev = (value >>> 16) & 0x1f;
        // Subtracts the +1 that make added. A device field of 0 gives null.
        return (dev == 0) ? null : BeMusicDevice.fromIndex(dev - 1);
    }

    /**
     * ノート種別を取得します。
     * @param value サウンド値
     * @return ノート種別 (不可視ノートとBGMはNONE)
     */
    public static BeMusicNoteType getNoteType(int value) {
        // Reads the value back by ordinal. NOTE_TYPES is cached because values() returns a new
        // array on every call.
        return NOTE_TYPES[(value >>> 21) & 0x0f];
    }
}
