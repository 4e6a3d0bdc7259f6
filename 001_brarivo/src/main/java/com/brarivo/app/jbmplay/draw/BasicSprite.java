package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;

import java.util.Objects;

/**
 * 基本的なイメージ表示スプライトを表す。
 */
public class BasicSprite implements ImageRegion {
    /** イメージスプライト */
    protected Sprite mSprite;

    /** 表示フラグ (true:画面に表示される) */
    protected boolean mVisible;

    /**
     * コンストラクタ。
     */
    protected BasicSprite() {
        // The Sprite starts with no texture, so render() skips drawing until a subclass sets one.
        mSprite = new Sprite();
        mVisible = true;
    }

    /**
     * コンストラクタ。
     *
     * @param texture 元画像となるテクスチャ
     * @param position 元画像位置
     * @param size 元画像幅/高さ
     */
    public BasicSprite(Texture texture, Vector2 position, Vector2 size) {
        this(texture, position.x, position.y, size.x, size.y);
    }

    /**
     * コンストラクタ。
     *
     * @param texture 元画像となるテクスチャ
     * @param srcRange 元画像範囲
     */
    public BasicSprite(Texture texture, Rectangle srcRange) {
        this(texture, srcRange.x, srcRange.y, srcRange.width, srcRange.height);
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
    public BasicSprite(Texture texture, float srcX, float srcY, float srcWidth, float srcHeight) {
        // The texture is only referenced, never owned, and dispose() does not dispose it.
        mSprite = new Sprite(texture, (int)srcX, (int)srcY, (int)srcWidth, (int)srcHeight);
        mVisible = true;
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.ImageRegion#getSourceX()
     */
    @Override
    public int getSourceX() {
        return mSprite.getRegionX();
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.ImageRegion#getSourceY()
     */
    @Override
    public int getSourceY() {
        return mSprite.getRegionY();
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.ImageRegion#getSourceWidth()
     */
    @Override
    public int getSourceWidth() {
        return mSprite.getRegionWidth();
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.ImageRegion#getSourceHeight()
     */
    @Override
    public int getSourceHeight() {
        return mSprite.getRegionHeight();
    }

    /**
     * このスプライトイメージのX座標を取得する。
     *
     * @return X座標
     */
    public float getX() {
        return mSprite.getX();
    }

    /**
     * このスプライトイメージのX座標をセットする。
     *
     * @param x X座標
     * @return このインスタンス
     */
    public BasicSprite setX(float x) {
        mSprite.setX(x);
        return this;
    }

    /**
     * このスプライトイメージのY座標を取得する。
     *
     * @return Y座標
     */
    public float getY() {
        return mSprite.getY();
    }

    /**
     * このスプライトイメージのY座標をセットする。
     *
     * @param y Y座標
     * @return このインスタンス
     */
    public BasicSprite setY(float y) {
        mSprite.setY(y);
        return this;
    }

    /**
     * このスプライトイメージの座標をセットする。
     *
     * @param x X座標
     * @param y Y座標
     * @return このインスタンス
     */
    public BasicSprite setPosition(float x, float y) {
        mSprite.setPosition(x, y);
        return this;
    }

    /**
     * このスプライトイメージの座標をセットする。
     *
     * @param position 画像位置
     * @return このインスタンス
     */
    public BasicSprite setPosition(Vector2 position) {
        mSprite.setPosition(position.x, position.y);
        return this;
    }

    /**
     * このスプライトイメージの座標をセットする。
     *
     * @param bounds スプライトの表示範囲
     * @return このインスタンス
     */
    public BasicSprite setPosition(Rectangle bounds) {
        mSprite.setPosition(bounds.x, bounds.y);
        return this;
    }

    /**
     * スプライトイメージのX軸原点位置を取得する。
     *
     * @return X軸原点
     */
    public float getOriginX() {
        return mSprite.getOriginX();
    }

    /**
     * スプライトイメージのX軸原点位置をセットする。
     *
     * @param originX X軸原点
     * @return このインスタンス
     */
    public BasicSprite setOriginX(float originX) {
        // Only X changes; the current Y origin is read back so it is kept.
        mSprite.setOrigin(originX, this.getOriginY());
        return this;
    }

    /**
     * スプライトイメージのY軸原点位置を取得する。
     *
     * @return Y軸原点
     */
    public float getOriginY() {
        return mSprite.getOriginY();
    }

    /**
     * スプライトイメージのY軸原点位置をセットする。
     *
     * @param originY Y軸原点
     * @return このインスタンス
     */
    public BasicSprite setOriginY(float originY) {
        // Only Y changes; the current X origin is kept.
        mSprite.setOrigin(this.getOriginX(), originY);
        return this;
    }

    /**
     * スプライトイメージの原点位置をセットする。
     *
     * @param originX X軸原点
     * @param originY Y軸原点
     * @return このインスタンス
     */
    public BasicSprite setOrigin(float originX, float originY) {
        mSprite.setOrigin(originX, originY);
        return this;
    }

    /**
     * スプライトイメージの原点を中央にセットする。
     *
     * @return このインスタンス
     */
    public BasicSprite setOriginCenter() {
        mSprite.setOriginCenter();
        return this;
    }

    /**
     * 不透明度を示すアルファ値を取得する。
     * <p>値は0(完全に透過) ～ 1(完全に不透過)で表される。</p>
     *
     * @return アルファ値
     */
    public float getOpacity() {
        return mSprite.getColor().a;
    }

    /**
     * 不透明度を示すアルファ値をセットする。
     * <p>値は0(完全に透過) ～ 1(完全に不透過)で表される。</p>
     *
     * @param opacity アルファ値
     * @return このインスタンス
     */
    public BasicSprite setOpacity(float opacity) {
        mSprite.setAlpha(opacity);
        return this;
    }

    /**
     * 表示角度(度数)を取得する。
     *
     * @return 表示角度
     */
    public float getRotation() {
        return mSprite.getRotation();
    }

    /**
     * 表示角度(度数)をセットする。
     *
     * @param degree 表示角度
     * @return このインスタンス
     */
    public BasicSprite setRotation(float degree) {
        mSprite.setRotation(degree);
        return this;
    }

    /**
     * X方向拡大率を取得する。
     *
     * @return X方向拡大率
     */
    public float getScaleX() {
        return mSprite.getScaleX();
    }

    /**
     * X方向拡大率をセットする。
     *
     * @param scaleX X方向拡大率
     * @return このインスタンス
     */
    public BasicSprite setScaleX(float scaleX) {
        // The current Y scale is read back so only X changes.
        mSprite.setScale(scaleX, mSprite.getScaleY());
        return this;
    }

    /**
     * Y方向拡大率を取得する。
     *
     * @return Y方向拡大率
     */
    public float getScaleY() {
        return mSprite.getScaleY();
    }

    /**
     * Y方向拡大率をセットする。
     *
     * @param scaleY Y方向拡大率
     * @return このインスタンス
     */
    public BasicSprite setScaleY(float scaleY) {
        // The current X scale is read back so only Y changes.
        mSprite.setScale(mSprite.getScaleX(), scaleY);
        return this;
    }

    /**
     * 拡大率をセットする。
     *
     * @param scaleX X方向拡大率
     * @param scaleY Y方向拡大率
     * @return このインスタンス
     */
    public BasicSprite setScale(float scaleX, float scaleY) {
        mSprite.setScale(scaleX, scaleY);
        return this;
    }

    /**
     * このスプライトの表示範囲をセットする。
     *
     * @param x X座標
     * @param y Y座標
     * @param width 幅
     * @param height 高さ
     * @return このインスタンス
     */
    public BasicSprite setBounds(float x, float y, float width, float height) {
        mSprite.setBounds(x, y, width, height);
        return this;
    }

    /**
     * このスプライトの表示範囲をセットする。
     *
     * @param bounds スプライトの表示範囲
     * @return このインスタンス
     */
    public BasicSprite setBounds(Rectangle bounds) {
        mSprite.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
        return this;
    }

    /**
     * このスプライトの表示範囲を取得する。
     * <p>スプライトの外接矩形を新しいインスタンスで返す。</p>
     *
     * @return 表示範囲
     */
    public Rectangle getSpriteBounds() {
        return this.getSpriteBounds(new Rectangle());
    }

    /**
     * このスプライトの表示範囲を取得する。
     * <p>スプライトの外接矩形を格納先にセットして返す。</p>
     *
     * @param outBounds 表示範囲格納先
     * @return 表示範囲
     */
    public Rectangle getSpriteBounds(Rectangle outBounds) {
        // The bounds are copied into outBounds, so the caller never holds the Sprite's own
        // rectangle, which changes with the sprite.
        Rectangle bounds = mSprite.getBoundingRectangle();
        outBounds.set(bounds);
        return outBounds;
    }

    /**
     * 表示フラグを取得する。
     *
     * @return 表示フラグ (true:画面に表示される)
     */
    public boolean isVisible() {
        return mVisible;
    }

    /**
     * 表示フラグをセットする。
     *
     * @param visible 表示フラグ (true:画面に表示される)
     * @return このインスタンス
     */
    public BasicSprite setVisible(boolean visible) {
        mVisible = visible;
        return this;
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
        // 可視かつテクスチャが設定された状態であれば、設定された座標に画像を描画する
        if (mVisible && Objects.nonNull(mSprite.getTexture())) {
            // The texture check covers sprites made with the protected constructor that have not
            // yet been given one.
            mSprite.draw(batch);
        }
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.DrawableObject#dispose()
     */
    @Override
    public void dispose() {
        // 内包するSpriteを破棄する
        mSprite = null;
    }

    /**
     * 現在のこのオブジェクトの表示状態を示すプロキシオブジェクトを作成し、返す。
     *
     * @return プロキシオブジェクト
     */
    public ProxySprite proxy() {
        // A new proxy is made on every call.
        return new ProxySprite(this);
    }

    /**
     * 内包するlibgdxスプライトインスタンスを取得する。
     *
     * @return Sprite
     */
    /* package */ Sprite getGdxSprite() {
        return mSprite;
    }
}
