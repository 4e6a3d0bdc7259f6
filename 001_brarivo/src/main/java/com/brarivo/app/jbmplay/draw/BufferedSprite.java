package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.util.Util;

/**
 * FrameBufferを使用した{@link BasicSprite}実装のベースとなる実装抽象クラス。
 * <p>FrameBufferに対してあるひとまとまりとなる図形を描画し、その結果をTextureとして保持する。</p>
 * <p>その後はそのテクスチャを一枚絵として利用可能となる。</p>
 * <p>派生クラスではこのクラスの描画メソッド{@link #draw(SpriteBatch)}を実装し、テクスチャ上に任意の図形を描画すること。</p>
 */
public abstract class BufferedSprite extends BasicSprite implements Canvas {
    /** Canvas */
    protected BufferedCanvas mCanvas;

    /**
     * {@link BufferedSprite}が内包する{@link BufferedCanvas}実装。
     */
    private class CanvasForSprite extends BufferedCanvas {
        /**
         * コンストラクタ。
         * <p>FBO、SpriteBatchを初期化する。</p>
         *
         * @param width 必要描画域幅
         * @param height 必要描画域高さ
         */
        CanvasForSprite(float width, float height) {
            super(width, height);
        }

        /**
         * {@inheritDoc}
         *
         * @see com.brarivo.app.jbmplay.draw.BufferedCanvas#draw(com.badlogic.gdx.graphics.g2d.SpriteBatch)
         */
        @Override
        protected void draw(SpriteBatch batch) {
            // Sends FBO drawing to the outer sprite's draw(), so subclasses implement only one
            // method.
            BufferedSprite.this.draw(batch);
        }
    }

    /**
     * コンストラクタ。
     *
     * @param bounds このCanvasが表す必要描画域
     */
    protected BufferedSprite(Rectangle bounds) {
        this(bounds.width, bounds.height);
    }

    /**
     * コンストラクタ。
     *
     * @param size このCanvasの描画域
     */
    protected BufferedSprite(Vector2 size) {
        this(size.x, size.y);
    }

    /**
     * コンストラクタ。
     *
     * @param width 必要描画域幅
     * @param height 必要描画域高さ
     */
    protected BufferedSprite(float width, float height) {
        // FBO、SpriteBatchを初期化
        mCanvas = new CanvasForSprite(width, height);

        // 内包するSpriteに対し初期属性を設定
        mSprite.setTexture(mCanvas.getTexture());
        // The full FBO area becomes the sprite's region.
        mSprite.setRegion(0, 0, mCanvas.getWidth(), mCanvas.getHeight());
        mSprite.setSize(width, height);        // サイズをwidth, heightで指定したサイズに設定
        // The FBO texture comes out upside down, so the sprite is flipped vertically to show it
        // upright.
        mSprite.flip(false, true);
    }

    /**
     * このCanvasの幅を取得する。
     *
     * @return 幅
     */
    public int getWidth() {
        return mCanvas.getWidth();
    }

    /**
     * このCanvasの高さを取得する。
     *
     * @return 高さ
     */
    public int getHeight() {
        return mCanvas.getHeight();
    }

    /**
     * {@inheritDoc}
     * <p>Spriteの実装では何もしない。</p>
     *
     * @see com.brarivo.app.jbmplay.draw.BasicSprite#action(float)
     */
    @Override
    public void action(float deltaTime) {
        // 内包するCanvasの自動アップデートは行わない
    }

    /**
     * {@inheritDoc}
     *
     * @see com.brarivo.app.jbmplay.draw.BasicSprite#dispose()
     */
    @Override
    public void dispose() {
        // The canvas is disposed first, while mSprite is still set, and the base class then drops
        // the sprite.
        mCanvas = Util.dispose(mCanvas);
        super.dispose();
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.Canvas#updateCanvas()
     */
    @Override
    public void updateCanvas() {
        mCanvas.updateCanvas();
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.Canvas#setDirtyCanvas(boolean)
     */
    @Override
    public void setDirtyCanvas(boolean isDirty) {
        mCanvas.setDirtyCanvas(isDirty);
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.Canvas#isDirtyCanvas()
     */
    @Override
    public boolean isDirtyCanvas() {
        return mCanvas.isDirtyCanvas();
    }

    /**
     * この図形に対する描画処理を実施する。
     * <p>派生クラスで実装すること。</p>
     *
     * @param batch SpriteBatch (描画開始済み)
     */
    protected abstract void draw(SpriteBatch batch);
}
