/*
 * Base for screen areas whose content is a scene2d Stage. The final create computes the area
 * rectangle, builds a Stage on a ScreenViewport whose camera is sized to it, adds the root actor
 * from the subclass's createUi and registers the stage on the window's input multiplexer. Each
 * render first calls the subclass's action, then reapplies the viewport and acts and draws the
 * stage clipped to the area; resize moves the root and viewport to the new size.
 */
package com.brarivo.app.jbmplay.main.area;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.brarivo.app.jbmplay.global.Actionable;
import com.brarivo.app.jbmplay.main.data.DataProvider;

/**
 * <p>UIレイアウトを持つクラスの抽象実装クラス。</p>
 *
 */
public abstract class UiArea extends Area implements Actionable {
    /** ステージ */
    protected Stage mStage;
    /** UI */
    protected Actor mRoot;
    /** シザー矩形作業用 */
    private Rectangle mScissorBounds = new Rectangle();

    @Override
    public final void create() {
        // 領域サイズを初期化
        Rectangle b = updateBounds();

        // ステージを作成
        var camera = new OrthographicCamera();
        camera.setToOrtho(false, b.width, b.height);
        mStage = new Stage(new ScreenViewport(camera));
        mRoot = createUi();
        mRoot.setBounds(b.x, b.y, b.width, b.height);
        mStage.addActor(mRoot);

        // マルチプレクサの入力通知リスナーとして登録
        InputMultiplexer input = DataProvider.window().getInputMultiplexer();
        input.addProcessor(mStage);
    }

    @Override
    public void show(Screen who) {}

    @Override
    public void render(Screen who, float delta) {
        // ステージ更新
        action(delta);

        // ビューポートをその都度更新する
        mStage.getViewport().apply();
        mStage.getBatch().setProjectionMatrix(mStage.getCamera().combined);
        // シザーテストを行うかどうかの準備
        mStage.getViewport().calculateScissors(mStage.getBatch().getTransformMatrix(), bounds, mScissorBounds);

        // シザーの設定
        if (ScissorStack.pushScissors(mScissorBounds)) {
            mStage.act(delta);
            mStage.draw();
            ScissorStack.popScissors();
        }
    }

    @Override
    public void resize(Screen who, int width, int height) {
        // 領域サイズを更新
        Rectangle b = updateBounds(width, height);
        mRoot.setBounds(b.x, b.y, b.width, b.height);
        mStage.getViewport().setScreenPosition((int)b.x, (int)b.height);
        // true recentres the camera on the viewport's world size after the resize.
        mStage.getViewport().update(width, height, true);
    }

    @Override
    public void pause(Screen who) {}

    @Override
    public void resume(Screen who) {}

    @Override
    public void hide(Screen who) {}

    @Override
    public void dispose() {
        // ステージ破棄
        mStage.dispose();
    }

    /**
     * <p>ステージを取得する。</p>
     *
     * @return ステージ
     */
    public Stage getStage() {
        return mStage;
    }

    /**
     * <p>UI要素を生成する。</p>
     *
     * @return UI要素
     */
    protected abstract Actor createUi();
}
