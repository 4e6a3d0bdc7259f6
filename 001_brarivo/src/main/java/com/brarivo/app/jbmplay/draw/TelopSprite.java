/*
 * Shows one line of text that scrolls left when its laid-out width exceeds the sprite width, and
 * is centred otherwise. setText measures the text with a GlyphLayout and resets the scroll state.
 * action first waits out a freeze period, then moves the text left each frame and marks the canvas
 * dirty. The base class then redraws the text at the offset returned by getTextX.
 */
package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Vector2;

/**
 * 自身の領域に収まらないメッセージ文字列をスクロールするクラス。<br>
 * インスタンス生成後は、setText()で表示テキストを変化させると再計算を行う。
 */
public class TelopSprite extends TextSprite {

    /**
     * Seconds the text stays still at its start after each text change before scrolling begins.
     */
    private static final double FREEZE_TIME = 3.0;
    private static final float ADVANCE_PER_SEC = 100.0f;

    private GlyphLayout mTextLayout;
    private boolean mNeedScroll;
    private double mFreezeRemain;
    private float mCurrentX;

    /**
     * コンストラクタ。<br>
     * @param size テキスト表示部のサイズ
     * @param fontData フォント情報
     */
    public TelopSprite(Vector2 size, FontData fontData) {
        this(size.x, size.y, fontData);
    }

    /**
     * コンストラクタ。<br>
     * @param width テキスト表示部の幅
     * @param height テキスト表示部の高さ
     * @param fontData フォント情報
     */
    public TelopSprite(float width, float height, FontData fontData) {
        super(width, height, fontData, TextAlign.LEFT);
        mTextLayout = new GlyphLayout();
        mNeedScroll = false;
        mFreezeRemain = 0.0d;
        mCurrentX = 0.0f;
    }

    @Override
    public void setText(String text) {
        // The state is reset only when the text really changes, so setting the same string again
        // does not restart the scroll.
        if (updateText(text)) {
            mTextLayout.setText(mFontData.getBitmapFont(), text);
            if (mTextLayout.width > getWidth()) {
                mNeedScroll = true;
                mFreezeRemain = FREEZE_TIME;
                mCurrentX = 0;
                mTextAlign = TextAlign.LEFT;
            } else {
                mNeedScroll = false;
                mFreezeRemain = 0.0d;
                mCurrentX = 0;
                mTextAlign = TextAlign.CENTER;
            }
        }
    }

    @Override
    public void action(float deltaTime) {
        if (!mNeedScroll) {
            return;
        } else if (mFreezeRemain > 0.0d) {
            mFreezeRemain = Math.max(0.0d, mFreezeRemain - deltaTime);
            return;
        }

        // At 100 px per second, a frame with deltaTime 0.016 moves the text 1.6 px left.
        float advancePx = deltaTime / 1.0f * ADVANCE_PER_SEC;
        mCurrentX -= advancePx;
        // Once the text has fully left the left edge it re-enters from the right; e.g. width 200,
        // text 300 and x -302 give 200 - (-2) = 202.
        if (mCurrentX < -mTextLayout.width) {
            mCurrentX = getWidth() - (mCurrentX + mTextLayout.width);
        }
        setDirtyCanvas(true);
    }

    @Override
    protected float getTextX() {
        return mCurrentX;
    }

}
