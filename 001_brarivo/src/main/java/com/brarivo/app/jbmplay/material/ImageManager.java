/*
 * Supplies the image-specific steps for MaterialManager: reading a file's bytes from its archive,
 * decoding them into a pixmap wrapped in an ImageObject, sizing the raw and decoded forms and
 * disposing the result. Textures made from these objects are released through the disposer given
 * to the constructor rather than directly.
 */
package com.brarivo.app.jbmplay.material;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.brarivo.app.jbmplay.draw.ManagedPixmap;
import com.brarivo.app.jbmplay.mms.LoadOption;
import com.brarivo.app.jbmplay.mms.MaterialManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * 画像ファイルのImage情報を管理するクラス。
 */
public class ImageManager extends MaterialManager<MaterialKey, ImageObject, ImageMaterial> {
    /** テクスチャ廃棄機能。 */
    private Consumer<Texture> mTextureDisposer;

    /**
     * インスタンスを構築する。
     * 
     * @param textureDisposer テクスチャ廃棄機能。
     */
    public ImageManager(Consumer<Texture> textureDisposer) {
        mTextureDisposer = textureDisposer;
    }

    @Override
    protected ImageMaterial newMaterial(MaterialKey key, LoadOption option) {
        return new ImageMaterial();
    }

    @Override
    protected ByteBuffer loadData(MaterialKey key, LoadOption option) throws IOException {
        // drainArchive takes the archive out of the key, which holds no reference to it afterward;
        // the bytes come from the actual path, which may differ from the requested one.
        return ByteBuffer.wrap(key.drainArchive().readAllBytes(key.getActualPath()));
    }

    @Override
    protected long computeDataSize(MaterialKey key, LoadOption option, ByteBuffer data) {
        // The buffer wraps a whole array, so the array length equals the byte count read.
        return data.array().length;
    }

    @Override
    protected ImageObject createMaterial(MaterialKey key, ByteBuffer data) throws IOException {
        try {
            var buffer = data.array();
            var pixmap = new ManagedPixmap(buffer, 0, buffer.length, key);
            return new ImageObject(key, pixmap, mTextureDisposer);
        } catch (GdxRuntimeException e) {
            // libGDX reports decoding failures as GdxRuntimeException; an IOException cause is
            // rethrown as is and any other cause is wrapped, so callers see only IOException.
            throw (e.getCause() instanceof IOException ioe) ? ioe : new IOException(e);
        }
    }

    @Override
    protected long computeMaterialSize(ByteBuffer data, ImageObject material) {
        // Counts the decoded pixel buffer capacity, not the file size.
        return material.getSize();
    }

    @Override
    protected void disposeMaterial(ImageObject material) {
        material.dispose();
    }

}
