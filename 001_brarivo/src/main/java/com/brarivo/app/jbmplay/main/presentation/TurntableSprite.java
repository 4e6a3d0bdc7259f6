/*
 * Spins one lane's turntable image while playback runs. mAngle accumulates an advance scaled by
 * the frame delta, and the sprite's rotation is set to 360 minus that angle. When the lane is not
 * drawn, the angle resets to 0 at once. When playback stops, the turntable keeps turning until the
 * angle passes 360, then rests at 0. A stopped turntable at 0 stays still.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.brarivo.app.jbmplay.draw.BasicSprite;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.WindowContext;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

/**
 * ターンテーブル描画
 *
 */
public class TurntableSprite extends BasicSprite {
    /** 1 秒あたりの回転角度移動量 */
    private static final float ANGLE_ADVANCE_PER_SEC = 400f;
    /** アクション 1 回実行あたり（= 1 フレームあたり）の回転角度移動量 */
    private static final float ANGLE_ADVANCE_PER_FRAME = 1.6666667f;

    /** レーン種別 */
    private BeMusicLane mLane;
    /** 回転角度。描画時にはこの値から実際の回転描画角度に変換する。 */
    private float mAngle;

    /**
     * コンストラクタ
     * @param material マテリアル画像セット
     * @param lane 演奏区間
     */
    public TurntableSprite(MaterialImage material, BeMusicLane lane) {
        super(material.getTexture(), MaterialImage.RC_TURNTABLE);
        mLane = lane;
        mAngle = 0.0f;
    }

    @Override
    public void action(float delta) {
        final PlaybackContext pc = DataProvider.playback();
        if (!DataProvider.settings().spDisplay.shouldDrawLane(pc.meta, mLane)) {
            // レーンを描画しない場合は回転角を戻す
            mAngle = 0f;
            setRotation(0f);
            return;
        }

        final WindowContext wc = DataProvider.window();
        // Stopped and already at rest: the angle stays 0, so nothing moves until playback starts.
        if (mAngle == 0f && !wc.getStatus().isPlaying()) {
            // 変化なし
            setRotation(0f);
            return;
        }

        // delta を基に実際に前進させる角度を計算（1 フレームあたりの時間で割る）
        float actualAdvance = ANGLE_ADVANCE_PER_FRAME * (delta / 0.004166667f);
        mAngle += actualAdvance;

        // 演奏再生に応じて角度を更新
        if (mAngle >= 360.0f) {
            // 再生が停止中の場合、ターンテーブル角度を 0 にリセット
            if (!wc.getStatus().isPlaying()) {
                mAngle = 0f;
            } else {
                // During playback the angle wraps into [0, 360), so it never grows without bound.
                mAngle %= 360.0f;
            }
        }

        // 角度を設定（この角度で回転描画する）。
        // mAngle は回転ではなく移動角度として求めているので、回転角度の設定に合うように変換して指定する。
        setRotation(360.0f - mAngle);
    }
}
