/*
 * Draws a 50-tick gauge into an off-screen buffer, which is repainted after setDirtyCanvas(true).
 * action hides the non-primary gauge on a DP canvas and draws an empty gauge when the lane is not
 * shown. Otherwise it passes the play gauge value to updateValue, which stores it in thousandths
 * and advances a four-frame flicker cycle. draw paints each tick lit or unlit, green below 800 and
 * red from 800, and flickers up to three ticks ending at the current value according to CHATTERS.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.brarivo.app.jbmplay.draw.BasicRegion;
import com.brarivo.app.jbmplay.draw.BufferedSprite;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

/**
 * ゲージの描画を担当する。
 */
public class GaugeSprite extends BufferedSprite {
    /**
     * Rows are animation frames and columns are the flickering ticks, with the last column being
     * the tick at the current value; true forces that tick off in that frame. The last column is
     * never true, and row 2 forces nothing off.
     */
    private static final boolean[][] CHATTERS = {
            { true, true, false },
            { false, true, false },
            { false, false, false },
            { false, true, false }
    };

    private static final int NUM_TICK = 50;
    private static final int NUM_ANIMATION = CHATTERS.length;
    private static final int NUM_CHATTER = CHATTERS[0].length;
    private static final float FRAME_DURATION = 0.02f;
    /**
     * 0.02 s per frame times 4 frames gives a 0.08 s cycle.
     */
    private static final float ANIMATION_DURATION = FRAME_DURATION * NUM_ANIMATION;
    private static final float PADDING_H = 5;
    private static final float PADDING_V = 5;

    private BeMusicLane mLane;
    private int mCurrentValue;
    private int mFrameIndex;
    private float mAnimationTime;
    private BasicRegion mOffGreen;
    private BasicRegion mOffRed;
    private BasicRegion mOnGreen;
    private BasicRegion mOnRed;

    /**
     * インスタンスを構築する。
     * @param material マテリアル画像
     * @param lane 担当レーン
     */
    public GaugeSprite(MaterialImage material, BeMusicLane lane) {
        // The buffer is 50 tick images wide plus padding on both sides, and one tick high plus
        // padding above and below.
        super(MaterialImage.SZ_GAUGE.x * NUM_TICK + PADDING_H * 2, MaterialImage.SZ_GAUGE.y + PADDING_V * 2);
        mOffGreen = material.region(MaterialImage.PT_GAUGES[0], MaterialImage.SZ_GAUGE);
        mOffRed = material.region(MaterialImage.PT_GAUGES[1], MaterialImage.SZ_GAUGE);
        mOnGreen = material.region(MaterialImage.PT_GAUGES[2], MaterialImage.SZ_GAUGE);
        mOnRed = material.region(MaterialImage.PT_GAUGES[3], MaterialImage.SZ_GAUGE);
        mLane = lane;
        mCurrentValue = -1;
        mFrameIndex = 0;
        mAnimationTime = 0;
        // mCurrentValue is -1, so this call sets it to 0 and marks the canvas dirty, which makes
        // an empty gauge the first image.
        updateValue(0.0, 0.0f);
    }

    @Override
    public void action(float delta) {
        // ビューがDPで、このクラスがPRIMARY以外の場合は不可視とする
        var wc = DataProvider.window();
        if (wc.isDpCanvas() && (mLane != BeMusicLane.PRIMARY)) {
            setVisible(false);
            return;
        }

        // レーン設定に応じて描画のON/OFFを制御する
        var pc = DataProvider.playback();
        if (!DataProvider.settings().spDisplay.shouldDrawLane(pc.meta, mLane)) {
            // 表示しないときは空ゲージを描画する
            if ((mFrameIndex != 0) || (mCurrentValue != 0)) {
                mFrameIndex = 0;
                mCurrentValue = 0;
                setVisible(true);
                setDirtyCanvas(true);
            }
            return;
        }

        // ゲージとしての描画
        double gaugeValue = Util.nonNullGetDouble(pc, 0.0, playback -> playback.gaugeValue);
        setVisible(true);
        updateValue(gaugeValue, delta);
    }

    @Override
    protected void draw(SpriteBatch batch) {
        // The primary gauge fills from the left padding rightwards; the other lane starts at the
        // right end and steps left, so its ticks are mirrored.
        float x;
        float xStep;
        if (mLane == BeMusicLane.PRIMARY) {
            x = PADDING_H;
            xStep = MaterialImage.SZ_GAUGE.x;
        } else {
            x = getWidth() - PADDING_H - MaterialImage.SZ_GAUGE.x;
            xStep = -MaterialImage.SZ_GAUGE.x;
        }

        // The buffer is cleared to transparent before all ticks are repainted.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // chatterTickTo is the tick at the current value, and chatterTickFrom is up to two ticks
        // below it but not below tick 1. chatterIndexBegin lines the top tick up with the last
        // CHATTERS column. For value 500: to 25, from 23, begin 0, so ticks 23 to 25 use columns 0
        // to 2. For value 30: to 1, from 1, begin 2, so only tick 1 flickers, using column 2.
        int chatterTickTo = Math.max(1, mCurrentValue / 20);
        int chatterTickFrom = Math.max(1, chatterTickTo - (NUM_CHATTER - 1));
        int chatterIndexBegin = NUM_CHATTER - (chatterTickTo - chatterTickFrom) - 1;

        // カレントゲージ値を境界線とし、境界より左のゲージはON、右のゲージはOFFのテクスチャを描画する
        for (int i = 1; i <= NUM_TICK; i++) {
            var gauge = (BasicRegion)null;
            if (i >= chatterTickFrom && i <= chatterTickTo) {
                int chatterIndex = chatterIndexBegin + (i - chatterTickFrom);
                // Tick i stands for gauge value i*20 thousandths, so tick 40 is the first red one,
                // at 800.
                gauge = getGauge(i * 20, CHATTERS[mFrameIndex][chatterIndex]);
            } else {
                gauge = getGauge(i * 20, false);
            }
            batch.draw(gauge.getTextureRegion(), x, PADDING_V);
            x += xStep;
        }
    }

    /**
     * 表示ゲージ値を更新する。
     * @param gaugeValue 表示ゲージ値 (0.0～1.0)
     * @param delta フレームデルタ (sec)
     */
    private void updateValue(double gaugeValue, float delta) {
        // 20ms単位でアニメーションフレームインデックスを更新し、変更があったときはキャンバスを描き変える
        mAnimationTime = (mAnimationTime + delta) % ANIMATION_DURATION;
        int newFrameIndex = (int)(mAnimationTime / FRAME_DURATION);
        if (newFrameIndex != mFrameIndex) {
            mFrameIndex = newFrameIndex;
            setDirtyCanvas(true);
        }

        // ゲージ値が変更されていたときはキャンバスを描き変える
        int newValue = (int)(gaugeValue * 1000.0);
        if (newValue != mCurrentValue) {
            mCurrentValue = newValue;
            setDirtyCanvas(true);
        }
    }

    /**
     * 指定ゲージ位置に対応するゲージ素材を返す。
     * @param position ゲージ位置 (ゲージ値の1000倍)
     * @param forceOff 強制消灯させる場合にtrueを指定する
     * @return ゲージ素材
     */
    private BasicRegion getGauge(int position, boolean forceOff) {
        // A tick is lit when its position is at or below the current value, unless the flicker
        // forces it off; positions from 800 use the red pair.
        if (position >= 800) {
            return (position <= mCurrentValue) && !forceOff ? mOnRed : mOffRed;
        } else {
            return (position <= mCurrentValue) && !forceOff ? mOnGreen : mOffGreen;
        }
    }
}
