/*
 * Draws a subclass's figure once into an offscreen frame buffer and keeps the result as a texture,
 * redrawing only while the dirty flag is set. The constructor builds an RGBA frame buffer and a
 * private SpriteBatch projected onto the canvas size, and marks the canvas dirty so the first
 * updateCanvas draws. updateCanvas binds the buffer, starts the batch with alpha blending, calls
 * the subclass's draw, ends both, and clears the flag. dispose assigns the results of
 * GdxUtil.dispose back to both fields.
 */
package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.util.gdx.GdxUtil;
import com.brarivo.lib.util.Disposable;

/**
 * テクスチャとして描画しバッファリングを行う要素実装のベースとなる抽象クラス。
 * <p>FrameBufferに対してあるひとまとまりとなる図形を描画し、Textureを保持する。</p>
 * <p>派生クラスではこのクラスの描画メソッド{@link #draw(SpriteBatch)}を実装し、テクスチャ上に任意の図形を描画すること。</p>
 */
public abstract class BufferedCanvas implements Disposable, Canvas {
    /** FBO (FrameBufferObject) */
    protected FrameBuffer mFbo;

    /** SpriteBatch (FBO上に描画を行うための一時SpriteBatch) */
    protected SpriteBatch mBatch;

    /** このオブジェクトがダーティ(再描画が必要)かどうか (falseのときは描画更新は行わない) */
    protected boolean mIsDirty;

    /**
     * コンストラクタ。
     *
     * @param bounds このCanvasが表す必要描画域
     */
    protected BufferedCanvas(Rectangle bounds) {
        // Only the width and height are used. The rectangle's x and y are ignored.
        this(bounds.width, bounds.height);
    }

    /**
     * コンストラクタ。
     *
     * @param size このCanvasの描画域
     */
    protected BufferedCanvas(Vector2 size) {
        this(size.x, size.y);
    }

    /**
     * コンストラクタ。
     *
     * @param width 必要描画域幅
     * @param height 必要描画域高さ
     */
    protected BufferedCanvas(float width, float height) {
        // FBO、SpriteBatchを初期化
        int iwidth = (int)width;
        // Casting truncates, so a width of 100.7 gives a 100-pixel buffer. The camera below still
        // spans 100.7, which scales drawing slightly.
        int iheight = (int)height;
        // RGBA8888 keeps alpha, so areas left undrawn stay transparent. The false argument
        // requests no depth buffer.
        mFbo = new FrameBuffer(Pixmap.Format.RGBA8888, iwidth, iheight, false);
        // Linear filtering smooths the texture when it is shown at a size other than its pixel
        // size.
        mFbo.getColorBufferTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        OrthographicCamera camera = new OrthographicCamera();
        // With yDown false, the origin is bottom-left and y grows upward across the float-sized
        // area.
        camera.setToOrtho(false, width, height);
        mBatch = new SpriteBatch();
        // This maps batch coordinates onto the canvas pixels rather than the screen.
        mBatch.setProjectionMatrix(camera.combined);

        // ダーティとする (初回実行時に描画処理を行うようにする)
        mIsDirty = true;
    }

    /**
     * @see com.brarivo.lib.util.Disposable#dispose()
     */
    @Override
    public void dispose() {
        mFbo = GdxUtil.dispose(mFbo);
        mBatch = GdxUtil.dispose(mBatch);
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.Canvas#updateCanvas()
     */
    @Override
    public void updateCanvas() {
        // まだ描画完了していなければ描画処理を行う
        if (mIsDirty) {
            // FBOの描画を開始
            mFbo.begin();

            // SpriteBatchでの描画を開始し、内容を描画する
            mBatch.begin();
            // Standard source-alpha blending is set on each update, so translucent shapes blend
            // over what is already in the buffer.
            mBatch.enableBlending();
            mBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            // The batch is already begun and the buffer bound when draw runs, as its contract
            // states. begin does not clear the buffer, so pixels that draw does not overwrite
            // remain from the previous update.
            this.draw(mBatch);
            // The batch must end before the buffer ends so that queued sprites are flushed into
            // the buffer and not onto the screen.
            mBatch.end();
            mFbo.end();

            // 描画終了とする
            mIsDirty = false;
        }
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.Canvas#setDirtyCanvas(boolean)
     */
    @Override
    public void setDirtyCanvas(boolean isDirty) {
        // Setting true makes the next updateCanvas redraw the whole figure. Setting false skips
        // drawing even if nothing has been drawn yet.
        mIsDirty = isDirty;
    }

    /**
     * @see com.brarivo.app.jbmplay.draw.Canvas#isDirtyCanvas()
     */
    @Override
    public boolean isDirtyCanvas() {
        return mIsDirty;
    }

    /**
     * テクスチャデータを取得する。
     *
     * @return テクスチャデータ
     */
    public Texture getTexture() {
        // This returns the buffer's own color texture, so its content changes with each redraw
        // without a new object being created.
        return mFbo.getColorBufferTexture();
    }

    /**
     * このCanvasの幅を取得する。
     *
     * @return 幅
     */
    public int getWidth() {
        // This reports the truncated pixel width, which can be smaller than the float width given
        // to the constructor.
        return mFbo.getWidth();
    }

    /**
     * このCanvasの高さを取得する。
     *
     * @return 高さ
     */
    public int getHeight() {
        return mFbo.getHeight();
    }

    /**
     * この図形に対する描画処理を実施する。
     * <p>派生クラスで実装すること。</p>
     *
     * @param batch SpriteBatch (描画開始済み)
     */
    protected abstract void draw(SpriteBatch batch);
}
