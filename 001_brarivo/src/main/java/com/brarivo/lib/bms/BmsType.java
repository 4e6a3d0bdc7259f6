package com.brarivo.lib.bms;

/**
 * メタ情報およびチャンネルのデータ型です。
 */
public enum BmsType {
    /** 整数 (Long) */
    INTEGER,
    /** 実数 (Double) */
    FLOAT,
    /** 文字列 (String) */
    STRING,
    /** #BASE に従う2文字のインデックス値 (Long) */
    INDEX,
    /** 値なし (制御構文の #ELSE, #ENDIF 等) */
    NONE,
    /** #BASE に従う2文字単位の配列 */
    ARRAY,
    /** 16進数2文字単位の配列 */
    ARRAY16,
}
