package com.brarivo.lib.bms.bemusic;

/**
 * ロングノーツ種別 (#LNMODE) です。
 */
public enum BeMusicLongNoteMode {
    /** LN (終端の判定なし) */
    LN(1),
    /** CN (終端の判定あり) */
    CN(2),
    /** HCN (終端の判定あり、押下中もゲージ増減) */
    HCN(3);

    /** #LNMODE の値 */
    private final long mNativeValue;

    private BeMusicLongNoteMode(long nativeValue) {
        mNativeValue = nativeValue;
    }

    /**
     * #LNMODE の値から種別を取得します。
     * @param value #LNMODE の値
     * @return 種別、該当しない場合LN
     */
    static BeMusicLongNoteMode fromNativeValue(long value) {
        for (var m : values()) {
            if (m.mNativeValue == value) {
                return m;
            }
        }
        // Any value other than 1, 2 or 3 falls back to LN, so callers never get null.
        return LN;
    }
}
