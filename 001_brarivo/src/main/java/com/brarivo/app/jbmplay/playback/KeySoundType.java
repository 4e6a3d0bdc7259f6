package com.brarivo.app.jbmplay.playback;

import com.brarivo.app.jbmplay.util.Util;

/**
 * キー音タイプです。
 *
 */
public enum KeySoundType {
    /** キー音なし（音無し） */
    NONE(""),

    /** キー音タイプ 01（手拍子） */
    HAND_CLAP("01.ogg"),

    /** キー音タイプ02（タンバリン） */
    TAMBOURINE("02.ogg");

    /** ファイル名 */
    public final String fileName;

    /**
     * コンストラクタ
     * @param fileName キー音ファイル名
     */
    private KeySoundType(String fileName) {
        this.fileName = fileName;
    }

    /**
     * このキー音タイプがサウンドを持つことを示す論理値を返します。
     * @return noneではない場合はtrue
     */
    public boolean hasSound() {
        // Only NONE has no sound; it is the only constant with an empty file name, which is never
        // used to load a file.
        return this != NONE;
    }

    /**
     * 指定された数値からEnumを取得します。
     * @param index 数値
     * @return 数値に相当するEnum。存在しない場合はNONE
     */
    public KeySoundType fromIndex(int index) {
        // Matches by ordinal (0 NONE, 1 HAND_CLAP, 2 TAMBOURINE); any other index gives NONE.
        return Util.findFirstEnumFromValue(KeySoundType.values(), KeySoundType.NONE, index, e -> e.ordinal());
    }
}
