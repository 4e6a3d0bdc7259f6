/*
 * Queues textures from any thread and disposes them all in one later call. Both methods lock this
 * object, so no reservation is lost while a batch is being disposed.
 */
package com.brarivo.app.jbmplay.material;

import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.List;

/**
 * テクスチャ廃棄機能提供クラス。
 * 
 * <p>廃棄対象のテクスチャを保持しておき、{@link #executeDispose()}の呼び出し時にまとめて廃棄する。</p>
 */
public class TextureDisposer {
    /** 廃棄対象となったテクスチャ。 */
    private List<Texture> mDisposeTargets = new ArrayList<>();

    /**
     * テクスチャの廃棄を予約する。
     * 
     * @param target 廃棄対象となったテクスチャ。
     */
    public synchronized void reserveDispose(Texture target) {
        mDisposeTargets.add(target);
    }

    /**
     * 廃棄予定のテクスチャを廃棄する。
     * 
     * @return 廃棄したテクスチャ数。
     */
    public synchronized int executeDispose() {
        var numDisposed = mDisposeTargets.size();
        if (numDisposed > 0) {
            // Disposal runs on the thread calling executeDispose, which for libGDX textures must
            // be the one owning the GL context.
            mDisposeTargets.forEach(tex -> tex.dispose());
            mDisposeTargets.clear();
        }
        return numDisposed;
    }
}
