package com.brarivo.app.bmsanalysis.data;

/**
 * 譜面の映像表現の種類。
 */
public enum VisualPresentation {
    /** 映像なし (#BMPxx が無い、または判定を要求されていない) */
    NONE,
    /** 動画 (#BMP01 が動画ファイル) */
    MOVIE,
    /** 静止画 (画像が1枚、または小節1以降のBGA切り替えが2回未満) */
    PICTURE,
    /** アニメーション (小節1以降のBGA切り替えが2回以上) */
    ANIMATION,
}
