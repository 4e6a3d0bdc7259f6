package com.brarivo.lib.bms;

/**
 * メタ情報の構成単位です。
 */
public enum BmsUnit {
    /** 1つの値のみ持つ (#TITLE 等) */
    SINGLE,
    /** 出現順に複数の値を持つ (#SUBARTIST 等) */
    MULTIPLE,
    /** 名前に続く2文字のインデックスごとに値を持つ (#WAVxx 等) */
    INDEXED,
}
