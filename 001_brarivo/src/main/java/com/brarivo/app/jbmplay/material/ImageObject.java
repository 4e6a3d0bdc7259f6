/*
 * Holds one decoded image and turns it into a GPU texture on first use. The pixmap is kept until
 * uploadTexture builds the texture and is then released, so the pixel data lives either in the
 * pixmap or in the texture. dispose releases whichever is still held, passing the texture to the
 * disposer callback instead of disposing it here.
 */
package com.brarivo.app.jbmplay.material;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.brarivo.app.jbmplay.draw.ManagedTexture;
import com.brarivo.app.jbmplay.util.gdx.GdxUtil;
import com.brarivo.lib.util.Disposable;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * 画像オブジェクト。
 */
public class ImageObject implements Disposable {
    /** 素材キー。 */
    private MaterialKey mKey;

    /** 画像ファイル読み込みに使用するPixmap。 */
    private Pixmap mPixmap;

    /** テクスチャ。 */
    private Texture mTexture;

    /** サイズ。 */
    private long mSize;

    /** テクスチャ廃棄機能。 */
    private Consumer<Texture> mTextureDisposer;

    /**
     * インスタンスを構築する。
     * 
     * @param key 素材キー。
     * @param pixmap ファイルから読み込んだPixmap。
     * @param textureDisposer テクスチャ廃棄機能。
     */
    public ImageObject(MaterialKey key, Pixmap pixmap, Consumer<Texture> textureDisposer) {
        mKey = key;
        mPixmap = pixmap;
        mTexture = null;
        // The size is taken from the pixel buffer now, so getSize stays valid after the pixmap is
        // released.
        mSize = pixmap.getPixels().capacity();
        mTextureDisposer = textureDisposer;
    }

    /**
     * サイズを取得する。
     * 
     * @return サイズ。
     */
    public long getSize() {
        return mSize;
    }

    /**
     * テクスチャを取得する。
     * 
     * @return テクスチャ。
     */
    public Texture getTexture() {
        // 未生成であればこのタイミングでテクスチャを生成する
        uploadTexture();
        return mTexture;
    }

    /**
     * テクスチャを生成する。
     * 
     * <p>本メソッドは OpenGL/GLES関数を呼び出すため、任意のスレッドから呼び出してはならない。</p>
     */
    public void uploadTexture() {
        // Only a call made while no texture exists does any work, so repeated calls are cheap.
        if (Objects.isNull(mTexture)) {
            mTexture = new ManagedTexture(mPixmap, mKey);
            // Linear filtering is used both when shrinking and when enlarging.
            mTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            // ここでPixmapは廃棄して良い
            mPixmap = GdxUtil.dispose(mPixmap);
        }
    }

    @Override
    public void dispose() {
        mPixmap = GdxUtil.dispose(mPixmap);
        if (Objects.nonNull(mTexture)) {
            // The texture goes to the disposer instead of being disposed here, so that callback
            // decides when and on which thread it is freed.
            mTextureDisposer.accept(mTexture);
            mTexture = null;
        }
    }
}
