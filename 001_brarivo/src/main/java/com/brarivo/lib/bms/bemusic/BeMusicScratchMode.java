package com.brarivo.lib.bms.bemusic;

/**
 * スクラッチ種別です。
 */
public enum BeMusicScratchMode {
    /** 通常のスクラッチのみ */
    REGULAR,
    /** スクラッチにロングノートがある (バックスピン) */
    BACKSPIN,
}
