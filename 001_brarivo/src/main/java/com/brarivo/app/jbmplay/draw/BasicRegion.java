package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

/**
 * ベーシックイメージ領域を表す。
 * テクスチャの指定範囲をそのまま描画し、変形処理などは実施しない。
 */
public class BasicRegion implements ImageRegion {
    /** イメージ */
    private TextureRegion mRegion;

    /**
     * コンストラクタ。
     *
     * @param texture 元画像となるテクスチャ
     * @param srcRange 元画像範囲
     */
    public BasicRegion(Texture texture, Rectangle srcRange) {
        this(texture, srcRange.x, srcRange.y, srcRange.width, srcRange.height);
    }

    /**
     * コンストラクタ。
     *
     * @param texture 元画像となるテクスチャ
     * @param position 元画像位置
     * @param size 元画像幅/高さ
     */
    public BasicRegion(Texture texture, Vector2 position, Vector2 size) {
        this(texture, position.x, position.y, size.x, size.y);
    }

    /**
     * コンストラクタ。
     *
     * @param texture 元画像となるテクスチャ
     * @param srcX 元画像左上X座標
     * @param srcY 元画像左上Y座標
     * @param srcWidth 元画像表示幅
     * @param srcHeight 元画像表示高さ
     */
    public BasicRegion(Texture texture, float srcX, float srcY, float srcWidth, float srcHeight) {
        // Source coordinates are cut to int, so fractional values are truncated toward zero.
        mRegion = new TextureRegion(texture, (int)srcX, (int)srcY, (int)srcWidth, (int)srcHeight);
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.ImageRegion#getSourceX()
     */
    @Override
    public int getSourceX() {
        return mRegion.getRegionX();
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.ImageRegion#getSourceY()
     */
    @Override
    public int getSourceY() {
        return mRegion.getRegionY();
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.ImageRegion#getSourceWidth()
     */
    @Override
    public int getSourceWidth() {
        return mRegion.getRegionWidth();
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.ImageRegion#getSourceHeight()
     */
    @Override
    public int getSourceHeight() {
        return mRegion.getRegionHeight();
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.DrawableObject#action(float)
     */
    @Override
    public void action(float deltaTime) {
        // 何もしない
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.DrawableObject#render(com.badlogic.gdx.graphics.g2d.SpriteBatch)
     */
    @Override
    public void render(SpriteBatch batch) {
        // 原点に画像を描画する
        batch.draw(mRegion, 0, 0);
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.DrawableObject#dispose()
     */
    @Override
    public void dispose() {
        // 何もしない
    }

    /**
     * 保持しているTextureRegionを取得する。
     *
     * @return TextureRegion
     */
    public TextureRegion getTextureRegion() {
        return mRegion;
    }
}
