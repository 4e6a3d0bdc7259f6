/*
 * Moves a playback-position marker along its track as the song plays, shown only while the lane is
 * drawn.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.brarivo.app.jbmplay.draw.BasicSprite;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

/**
 * 再生位置インジケータの描画を担当する。
 */
public class IndicatorSprite extends BasicSprite {
    private BeMusicLane mLane;
    private float mBaseY;
    private float mMotionRange;

    /**
     * インスタンスを構築する。
     * @param material マテリアル画像
     * @param lane 担当レーン
     */
    public IndicatorSprite(MaterialImage material, BeMusicLane lane) {
        super(material.getTexture(), MaterialImage.RC_INDICATOR);
        mLane = lane;
    }

    /**
     * 位置オフセットYを設定する。
     * @param baseY 位置オフセットY値
     */
    public void setBaseY(float baseY) {
        mBaseY = baseY;
    }

    /**
     * インジケータ移動範囲を設定する。
     * @param motionRange 移動範囲 (px)
     */
    public void setMotionRange(float motionRange) {
        // The image's own height is subtracted so the marker stays inside the track, and the
        // travel never goes negative; with the DP range of 630, the travel is 630 minus the image
        // height.
        mMotionRange = Math.max(0, motionRange - getSourceHeight());
    }

    @Override
    public void action(float delta) {
        // レーン設定に応じて描画のON/OFFを制御する
        var pc = DataProvider.playback();
        boolean visible = DataProvider.settings().spDisplay.shouldDrawLane(pc.meta, mLane);
        setVisible(visible);

        if (visible) {
            // 再生時間の割合に応じて表示Y位置を更新する
            float timeRate = (float)pc.timeRate();
            // At time rate 0 the marker sits at mBaseY plus the range and reaches mBaseY at rate
            // 1; for example, a range of 600 and rate 0.25 gives mBaseY + 450.
            float y = mBaseY + mMotionRange - mMotionRange * timeRate;
            setY(y);
        }
    }
}
