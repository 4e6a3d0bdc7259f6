/*
 * Draws another sprite's texture and texture region through this object's own sprite, so its
 * position and visibility stay separate from the referenced sprite. The texture and region are
 * copied once in the constructor. They are copied again by refreshReference, either when called
 * directly or on every visible render when auto refresh is on.
 */
package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * 他のスプライトのテクスチャと領域を参照して描画するクラス。<br>
 */
public class ProxySprite extends BasicSprite {

    /**
     * Read on every refresh, so it must stay non-null for the life of this sprite.
     */
    private BasicSprite mReference;
    private boolean mAutoRefresh;

    /**
     * コンストラクタ。<br>
     * reference引数で渡したスプライトを参照するクラスを作成する。
     * @param reference 参照対象のスプライト
     */
    public ProxySprite(BasicSprite reference) {
        this(reference, false);
    }

    /**
     * コンストラクタ。<br>
     * reference引数で渡したスプライトを参照するクラスを作成する。<br>
     * autoRefresh引数をtrueにしておくと、描画の度にrefreshReference()で参照先の情報を取り込む。
     * @param reference 参照対象のスプライト
     * @param autoRefresh 自動更新（既定値：false）
     */
    public ProxySprite(BasicSprite reference, boolean autoRefresh) {
        mReference = reference;
        mAutoRefresh = autoRefresh;
        refreshReference();
    }

    @Override
    public void action(float deltaTime) {
        super.action(deltaTime);
    }

    @Override
    public void render(SpriteBatch batch) {
        if (mVisible) {
            if (mAutoRefresh) {
                refreshReference();
            }
            // With auto refresh off, this draws whatever was copied at the last refreshReference
            // call.
            mSprite.draw(batch);
        }
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * Copies only the texture and its UV coordinates; size and position of this sprite are not
     * touched.
     */
    public void refreshReference() {
        Sprite org = mReference.getGdxSprite();
        mSprite.setTexture(org.getTexture());
        mSprite.setRegion(org.getU(), org.getV(), org.getU2(), org.getV2());
    }

}
