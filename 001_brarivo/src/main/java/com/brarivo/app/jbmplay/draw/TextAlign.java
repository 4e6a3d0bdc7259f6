/*
 * Maps the three horizontal text alignments to the libGDX Align values used by BitmapFont.draw.
 */
package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.utils.Align;

/**
 * 文字列の描画位置を定義する列挙型。<br>
 */
public enum TextAlign {
    LEFT(Align.left),
    CENTER(Align.center),
    RIGHT(Align.right);

    public final int nativeValue;

    private TextAlign(int nativeValue) {
        this.nativeValue = nativeValue;
    }
}
