/*
 * Lays out and drives the play screen: create allocates a SpriteBatch, camera and presentation
 * rectangle, sizes them from the current screen, builds the up/down key handlers and registers
 * this object on the window's input multiplexer. Each render advances and updates the shared
 * canvas from DataProvider.window(), refits the presentation rectangle to the canvas aspect inside
 * the area, and draws the canvas clipped to the area. Touch, drag and wheel events are turned into
 * logical coordinates and forwarded to the same canvas, with press state kept per mouse button for
 * pointer 0 only. create must run before render or any input, since those use the objects it
 * allocates.
 */
package com.brarivo.app.jbmplay.main.area;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.input.InputUtil;
import com.brarivo.app.jbmplay.main.input.KeyInputListener;
import com.brarivo.app.jbmplay.main.presentation.PresentationCanvas;
import com.brarivo.app.jbmplay.util.ValueUtil;
import com.brarivo.app.jbmplay.util.gdx.GdxUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * ゲーム演奏画面レイアウトクラス。
 *
 */
public class PresentationArea extends Area implements InputProcessor {
    /** 背景色 */
    private static final Color C_BLANK_AREA = new Color(0.08f, 0.08f, 0.08f, 1.0f);

    /** １フレームの描画を行うにあたっての{@link SpriteBatch}オブジェクト */
    private SpriteBatch mBatch;
    /** プレイ画面をレンダリングするにあたってのカメラオブジェクト */
    private OrthographicCamera mCamera;
    /** プレイ画面描画領域 */
    private Rectangle mPresentationBounds;
    /** ドラッグ判定フラグ */
    private List<Boolean> mDraggingFlags = new ArrayList<>(List.of(false, false, false, false, false));
    /** 最後の画面位置 */
    private int mLastScreenX;
    /** 最後の画面位置 */
    private int mLastScreenY;

    /** カバー移動通知情報 */
    private KeyInputListener mKeyInput;

    /**
     * コンストラクタ。
     */
    public PresentationArea() {}

    @Override
    public void create() {
        mBatch = new SpriteBatch();
        mCamera = new OrthographicCamera();
        mPresentationBounds = new Rectangle();
        mLastScreenX = 0;
        mLastScreenY = 0;

        // 領域・カメラ・表示領域を初期化
        var w = Gdx.graphics.getWidth();
        var h = Gdx.graphics.getHeight();
        // Order matters here: the area rectangle must exist first, because updateCamera offsets
        // the camera by its corner and updatePresentationBounds fits into it.
        updateBounds(w, h);
        updateCamera(w, h);
        updatePresentationBounds();

        // キー入力ハンドラ生成
        mKeyInput = new KeyInputListener(
                InputUtil.keyHandler(Keys.UP, false, false, () -> true, k -> processUpDown(-1.0f)),
                InputUtil.keyHandler(Keys.DOWN, false, false, () -> true, k -> processUpDown(+1.0f)));
        // 入力通知リスナを登録
        DataProvider.window().getInputMultiplexer().addProcessor(this);
    }

    @Override
    public void show(Screen who) {}

    /**
     * The canvas is advanced by delta and updated before the presentation rectangle is refitted,
     * since that rectangle is derived from the canvas width and height read after the update.
     * ScissorStack.pushScissors returns false for an area with no size, and then nothing is
     * cleared or drawn that frame; otherwise the push is paired with the pop below.
     */
    @Override
    public void render(Screen who, float delta) {
        // プレゼンテーションキャンバスを取得
        var canvas = DataProvider.window().getCanvas();

        // キャンバスを動作
        canvas.action(delta);

        // 描画更新
        canvas.updateCanvas();
        // 描画領域更新
        updatePresentationBounds();
        // カメラマトリックス設定
        mBatch.setProjectionMatrix(mCamera.combined);

        // シザースを設定
        if (ScissorStack.pushScissors(bounds)) {
            // 描画開始
            mBatch.begin();
            // ブレンド有効化
            mBatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            // 画面クリア
            Gdx.gl.glClearColor(C_BLANK_AREA.r, C_BLANK_AREA.g, C_BLANK_AREA.b, C_BLANK_AREA.a);
            // With the scissor pushed, this clear only fills the area rectangle and leaves
            // neighbouring areas untouched.
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            // プレゼンテーション描画
            canvas.setBounds(mPresentationBounds);
            canvas.render(mBatch);

            // 描画終了
            mBatch.end();
            // シザースを解除
            ScissorStack.popScissors();
        }
    }

    @Override
    public void resize(Screen who, int width, int height) {
        // Repeats the three steps from create in the same order, so the area, camera offset and
        // presentation rectangle follow the new window size.
        updateBounds(width, height);
        updateCamera(width, height);
        updatePresentationBounds();
    }

    @Override
    public void pause(Screen who) {}

    @Override
    public void resume(Screen who) {}

    @Override
    public void hide(Screen who) {}

    @Override
    public void dispose() {
        mCamera = null;
        mBatch = GdxUtil.dispose(mBatch);
    }

    @Override
    public boolean keyDown(int keycode) {
        // The key listener holds the UP and DOWN handlers built in create, and its return value
        // goes straight back to the multiplexer.
        return mKeyInput.keyDown(null, keycode);
    }

    @Override
    public boolean keyUp(int keycode) {
        // 処理しない
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        // 処理しない
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // プレゼンテーション領域外は処理しない
        if (!mPresentationBounds.contains(screenX, screenY)) {
            return false;
        }
        // 最初の指かつ想定ボタン
        var isFirst = getDraggingFlag(pointer, button);
        // null means a pointer other than 0 or a button outside the five tracked slots, and such
        // presses are left to other processors. Both true and false proceed, so the press is
        // forwarded and the button marked as held.
        if (Objects.isNull(isFirst)) {
            return false;
        }

        // プレゼン開始地処理
        var canvas = DataProvider.window().getCanvas();
        canvas.touchDown(logicalX(screenX), logicalY(screenY), button);
        // 最初の指の状態を変更
        setDraggingFlag(button, true);
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // プレゼンテーション領域外でも処理
        return touchUpCancelled(screenX, screenY, pointer, button, false);
    }

    @Override
    public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
        // プレゼンテーション領域外でも処理
        return touchUpCancelled(screenX, screenY, pointer, button, true);
    }

    /**
     * <p>プレゼンテーション終了地処理。</p>
     *
     * @param screenX X座標
     * @param screenY Y座標
     * @param pointer ポインタ
     * @param button ボタン
     * @param cancelled キャンセル時はtrue
     * @return{@link InputProcessor}パラメータ参照
     */
    private boolean touchUpCancelled(int screenX, int screenY, int pointer, int button, boolean cancelled) {
        // 最初の指
        var isFirst = getDraggingFlag(pointer, button);
        // A release is forwarded only for a button whose press touchDown accepted, so a press that
        // began outside the presentation rectangle never reaches the canvas as a touchUp, while a
        // release outside it still ends an accepted drag.
        if (Objects.isNull(isFirst) || (isFirst == Boolean.FALSE)) {
            return false;
        }

        // プレゼンテーション終了地処理
        var canvas = DataProvider.window().getCanvas();
        canvas.touchUp(logicalX(screenX), logicalY(screenY), button);
        // ボタンの状態を変更
        setDraggingFlag(button, false);
        return true;
    }

    /**
     * Drags are forwarded while any tracked button is held, whatever the pointer and without
     * checking the presentation rectangle, so positions outside it reach the canvas as logical
     * values below 0 or above 1.
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        // 押下中の指がなければ処理しない
        if (mDraggingFlags.indexOf(true) == -1) {
            return false;
        }

        // プレゼンテーションドラッグ処理
        var canvas = DataProvider.window().getCanvas();
        canvas.touchDragged(logicalX(screenX), logicalY(screenY));
        return true;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        // マウス移動座標を保持
        mLastScreenX = screenX;
        mLastScreenY = screenY;
        // Only the position is recorded, for scrolled, which gets no coordinates of its own; false
        // leaves the move to other processors.
        return false;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        // プレゼンテーション領域外は処理対象外
        var ret = mPresentationBounds.contains(mLastScreenX, mLastScreenY);
        // The wheel is handled only when the last recorded mouse position lies in the presentation
        // rectangle, and the same result is returned so wheel events elsewhere reach other
        // processors.
        if (ret) {
            // スクロール処理
            var canvas = DataProvider.window().getCanvas();
            canvas.mouseWheel(logicalX(mLastScreenX), logicalY(mLastScreenY), amountX, amountY);
        }
        return ret;
    }

    /**
     * Rectangle.set takes x, y, width and height, so the area sits at y 70 and spans the screen
     * minus 370 horizontally and minus 70 vertically; a 1280x720 screen gives x 0, y 70, width
     * 910, height 650.
     */
    @Override
    protected void bounds(int screenWidth, int screenHeight, Rectangle target) {
        // プレゼンテーション表示領域は可変
        var sx = 0.0f;
        var sy = 70.0f;
        var ex = screenWidth - 370;
        var ey = screenHeight - 70;
        target.set(sx, sy, ex, ey);
    }

    /**
     * <p>カバー位置変更要求を処理する。</p>
     *
     * @param exposureFactor 利用率変化量
     * @return true
     */
    private boolean processUpDown(float exposureFactor) {
        // レーンカバー量変更
        var canvas = DataProvider.window().getCanvas();
        // Each press moves the cover by 0.05: UP passes -1 for -0.05, DOWN passes +1 for +0.05.
        canvas.processCoverByKey(0.05f * exposureFactor);
        return true;
    }

    /**
     * カメラを設定する。
     * @param screenWidth 画面幅
     * @param screenHeight 画面高さ
     */
    private void updateCamera(int screenWidth, int screenHeight) {
        // 現在の画面サイズにあわせる
        mCamera.setToOrtho(false, screenWidth, screenHeight);
        // 領域左上からにあわせてレンダリング
        mCamera.translate(-bounds.x, -bounds.y);
        // setToOrtho centres the camera on the screen with y up, and translating by the negated
        // area corner puts world (0,0) on that corner, so with bounds.y 70 a point drawn at y 0
        // appears 70 pixels up. update rebuilds the combined matrix that render gives the batch.
        mCamera.update();
    }

    /**
     * プレイマップの表示領域を更新する。
     */
    private void updatePresentationBounds() {
        // fitInside scales the canvas size to the largest size of the same aspect that fits the
        // area and centres it there; the Y is then replaced by a centre measured from 0, matching
        // the camera's area-relative coordinates. Example: a 400x800 canvas in a 910x650 area
        // gives 325x650 at x 292.5, y 0.
        var canvas = DataProvider.window().getCanvas();

        // プレイマップサイズがそのまま表示領域サイズ
        mPresentationBounds.set(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight());
        // 画面領域に収まるようサイズ変更
        mPresentationBounds.fitInside(bounds);
        // 表示領域は画面上下中央
        mPresentationBounds.y = (bounds.height - mPresentationBounds.height) / 2.0f;
    }

    /**
     * タッチ状態から最初のドラッグ指かどうかの判定を行う。
     *
     * @param button ボタン情報
     * @param pointer ポインタID情報
     * @return 最初のドラッグ指の場合はtrue、最初のドラッグ指ではない場合はfalse。判定対象ではない場合はnull
     */
    private Boolean getDraggingFlag(int pointer, int button) {
        // Only pointer 0 is tracked, and buttons index the five flags, so only buttons 0 to 4 give
        // a flag; anything else gives null.
        if (pointer != 0) {
            return null;
        }
        if ((button < 0) || (button >= mDraggingFlags.size())) {
            return null;
        }
        return mDraggingFlags.get(button);
    }

    /**
     * 最初のドラッグ指の状態を更新する。
     *
     * @param button ボタン情報
     * @param dragging 最初のドラッグ指の場合はtrue、最初のドラッグ指ではない場合はfalse
     */
    private void setDraggingFlag(int button, boolean dragging) {
        if ((button >= 0) && (button < mDraggingFlags.size())) {
            mDraggingFlags.set(button, dragging);
        }
    }

    /**
     * <p>画面座標からX座標の論理座標に変換する。</p>
     *
     * <p>
     * プレイ領域左を0、右を1.0とし、
     * プレイ領域外の位置は0未満または1.0より大きい値とする。
     * </p>
     *
     * @param screenX 画面座標
     * @return X座標
     */
    private float logicalX(int screenX) {
        // Offsets by the rectangle's left edge before scaling by its width, so it relies on
        // mPresentationBounds having been refitted for the current frame.
        return ValueUtil.logicalCoord(screenX - mPresentationBounds.x, mPresentationBounds.width);
    }

    /**
     * <p>画面座標からY座標の論理座標に変換する。</p>
     *
     * <p>
     * プレイ領域上を0、下を1.0とし、
     * プレイ領域外の位置は0未満または1.0より大きい値とする。
     * </p>
     *
     * @param screenY 画面座標
     * @return Y座標
     */
    private float logicalY(int screenY) {
        // The logicalCoord result is subtracted from 1.0, reversing the axis direction; a 0.25
        // from logicalCoord becomes 0.75.
        return 1.0f - ValueUtil.logicalCoord(screenY - mPresentationBounds.y, mPresentationBounds.height);
    }
}
