/*
 * Draws a speed-settings panel into a buffered canvas: a background image, a cursor whose height
 * marks the configured chart speed, and a number derived from the showable lane range. The
 * constructor chooses the DP, SP1 or SP2 background and the cursor's x offset. Each frame, action
 * sets visibility and refreshes the cached speed and range that draw reads, marking the canvas
 * dirty only when ChartSprite.calculateShowableRange gives a new value. touched turns a touch into
 * a speed step, writes it to UserConfig and refreshes the settings. The next action then picks up
 * the change.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.brarivo.app.jbmplay.draw.BasicRegion;
import com.brarivo.app.jbmplay.draw.BufferedSprite;
import com.brarivo.app.jbmplay.draw.TextAlign;
import com.brarivo.app.jbmplay.global.UserConfig;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.app.jbmplay.util.ValueUtil;
import com.brarivo.lib.bms.bemusic.BeMusicLane;
import com.brarivo.lib.logger.Log;

/**
 * 速度設定画面の描画
 *
 */
public class SpeedSettingsSprite extends BufferedSprite {
    /** SP1 カーソルの描画位置 X 座標 */
    private static final float CURSOR_X_SP1 = 0f;
    /** SP2 カーソルの描画位置 X 座標 */
    private static final float CURSOR_X_SP2 = 10f;
    /** DP カーソルの描画位置 X 座標 */
    private static final float CURSOR_X_DP = 0f;
    /** カーソルの基本位置 Y 座標 */
    private static final float CURSOR_Y_BASE = 10f;
    /** スピード値描画のオフセット Y 座標（上端基準） */
    private static final float VALUE_Y_OFF_FROM_TOP = 20f;

    /** 演奏区間 */
    private BeMusicLane mLane;
    /** 速度設定の背景画像 */
    private BasicRegion mBackground;
    /** 速度設定のカーソル画像 */
    private BasicRegion mCursor;
    /** カーソルの描画位置 X 座標 */
    private float mCursorX;
    /** 速度値の描画位置 Y 座標 */
    private float mValueY;

    /** 現在表示された速度設定 */
    private int mCurrentSpeed;
    /** 現在表示された可視レーン範囲 */
    private double mCurrentShowableRange;

    /**
     * コンストラクタ
     * @param material マテリアル画像セット
     * @param isDp DP かどうか
     * @param lane 演奏区間。SP のときのみ有効で DP では無視される
     */
    public SpeedSettingsSprite(MaterialImage material, boolean isDp, BeMusicLane lane) {
        super(isDp ? MaterialImage.RC_SPEED_DP : MaterialImage.RC_SPEED_SP1);
        mLane = lane;

        if (isDp) {
            mBackground = material.region(MaterialImage.RC_SPEED_DP);
            mCursor = material.region(MaterialImage.RC_SPEED_CURSOR_DP);
            mCursorX = CURSOR_X_DP;
        } else if (mLane == BeMusicLane.PRIMARY) {
            mBackground = material.region(MaterialImage.RC_SPEED_SP1);
            mCursor = material.region(MaterialImage.RC_SPEED_CURSOR_SP);
            mCursorX = CURSOR_X_SP1;
        } else {
            mBackground = material.region(MaterialImage.RC_SPEED_SP2);
            mCursor = material.region(MaterialImage.RC_SPEED_CURSOR_SP);
            mCursorX = CURSOR_X_SP2;
        }
        // The value text's y sits 20 below the top of the background image, so a 600-pixel-high
        // background puts it at 580.
        mValueY = mBackground.getSourceHeight() - VALUE_Y_OFF_FROM_TOP;

        final SettingsContext settings = DataProvider.settings();
        mCurrentSpeed = settings.chartSpeed;
        // The range starts at 0.0, so the first visible action whose computed range is not 0.0
        // marks the canvas for drawing.
        mCurrentShowableRange = 0.0;
    }

    @Override
    public void action(float delta) {
        final PlaybackContext pc = DataProvider.playback();
        // The panel shows only when a chart is loaded and this lane is drawn. When it is hidden,
        // the cached values are left untouched.
        final var visible = pc.isLoaded() && PresentationUtil.shouldDrawLaneDrawable(mLane);
        setVisible(visible);
        if (!visible) {
            return;
        }

        // 可視レーン範囲が変化した場合は再描画
        final var settings = DataProvider.settings();
        final var curSpeed = settings.chartSpeed;
        final var curBpm = pc.currentBpm;
        final var curScroll = pc.currentScroll;
        final var curCoverExposure = settings.coverExposure;
        final var curShowableRange = ChartSprite.calculateShowableRange(
                curSpeed,
                curBpm,
                curScroll,
                curCoverExposure);
        // Only the range is compared, using exact double equality. A new speed is stored in
        // mCurrentSpeed only together with a change in range.
        if (mCurrentShowableRange != curShowableRange) {
            mCurrentShowableRange = curShowableRange;
            mCurrentSpeed = curSpeed;
            setDirtyCanvas(true);
        }
    }

    /**
     * タッチ操作に応答する。
     * <p>設定スピードを変更した場合、ユーザーコンフィグにその内容を反映する。</p>
     * @param logicalX タッチ位置 X 座標
     * @param logicalY タッチ位置 Y 座標
     */
    public void touched(float logicalX, float logicalY) {
        // ValueUtil.realCoord converts each logical coordinate against this sprite's width and
        // height before the hit tests.
        final float x = ValueUtil.realCoord(logicalX, getWidth());
        final float y = ValueUtil.realCoord(logicalY, getHeight());
        // A touch counts only inside the cursor column, from mCursorX up to but not including
        // mCursorX plus the cursor width, and at or above CURSOR_Y_BASE.
        Log.start("logical(%.4f, %.4f), real(%.0f, %.0f)", logicalX, logicalY, x, y);

        // 範囲外の x 座標
        if (x < mCursorX || x >= mCursorX + mCursor.getSourceWidth()) {
            Log.end("Outside x coord");
            return;
        }
        // 範囲外の y 座標
        if (y < CURSOR_Y_BASE) {
            Log.end("Outside y coord (lower)");
            return;
        }

        float cursorBaseY = CURSOR_Y_BASE;
        // Each cursor-height band above the base is one speed step, and the cast truncates. For
        // example, with a 20-pixel cursor, y 75 gives (75 - 10) / 20 = 3.25, so index 3 and speed
        // min + 3. The index is never negative here because y below the base has already been
        // rejected.
        int speedIndex = (int)((y - cursorBaseY) / mCursor.getSourceHeight());
        long newSpeed = UserConfig.chartSpeed.min() + speedIndex;
        // Only the upper bound needs checking, since the lower bound was enforced by the y test.
        if (newSpeed > UserConfig.chartSpeed.max()) {
            Log.end("Outside y coord (higher)");
            return;
        }

        UserConfig.chartSpeed.set(newSpeed);
        // The settings are refreshed so that settings().chartSpeed, which action reads next, holds
        // the new value.
        DataProvider.settings().refreshUserConfig();
        Log.end("newSpeed=%d", newSpeed);
    }

    @Override
    protected void draw(SpriteBatch batch) {
        // 画面クリアー
        Gdx.gl.glClearColor(0, 0, 0, 0);
        // The buffer is cleared to transparent so the old cursor position does not remain under
        // the new drawing.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // 背景描画
        batch.draw(mBackground.getTextureRegion(), 0, 0);

        // カーソル描画
        long cyOffset = mCursor.getSourceHeight() * (mCurrentSpeed - UserConfig.chartSpeed.min());
        // This mirrors touched. With a 20-pixel cursor and speed min + 3, the cursor is drawn at y
        // 10 + 60 = 70, which touched maps back to index 3.
        float cursorY = CURSOR_Y_BASE + cyOffset;
        batch.draw(mCursor.getTextureRegion(), mCursorX, cursorY);

        // 計算された速度の表示
        final var wc = DataProvider.window();
        // The number is drawn only once the window status reports loaded.
        if (wc.getStatus().isLoaded) {
            // The shown value is the range times 600, truncated to an int. For example, a range of
            // 0.5 shows 300.
            double speedValue = mCurrentShowableRange * 60.0 * 10;
            String speedStr = "%d".formatted((int)speedValue);
            BitmapFont speedFont = DataProvider.font().speedValue.getBitmapFont();
            speedFont.draw(
                    batch,
                    speedStr,
                    0,
                    mValueY,
                    getSourceWidth(),
                    TextAlign.CENTER.nativeValue,
                    false);
        }
    }
}
