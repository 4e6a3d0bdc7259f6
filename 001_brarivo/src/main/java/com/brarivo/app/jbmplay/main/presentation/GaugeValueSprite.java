/*
 * Shows one lane's play gauge as a percentage with one decimal. The text is hidden while no chart
 * is loaded or the lane is not drawn, and it is reset only when the value in thousandths changes.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.draw.NumericTextSprite;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

/**
 * ゲージ値の描画を担当する。
 */
public class GaugeValueSprite extends NumericTextSprite {
    private BeMusicLane mLane;
    private int mCurrentValue;

    /**
     * インスタンスを構築する。
     * @param lane 担当レーン
     * @param size サイズ (px単位)
     */
    public GaugeValueSprite(BeMusicLane lane, Vector2 size) {
        super(size, DataProvider.font().presNumericL);
        mLane = lane;
        // -1 cannot match a value computed from a gauge of 0 or more, so the first shown frame
        // always sets the text.
        mCurrentValue = -1;
    }

    @Override
    public void action(float delta) {
        // 現在の演奏ゲージ値が変化した場合のみ処理を行う
        var pc = DataProvider.playback();
        if (!pc.isLoaded() || !PresentationUtil.shouldDrawLaneDrawable(mLane)) {
            // 非表示
            mCurrentValue = -1;
            setVisible(false);
            setText("");
            return;
        }

        int newValue = (int)(pc.gaugeValue * 1000.0);
        if (newValue == mCurrentValue) {
            setVisible(true);
            return;
        }

        // テキスト表示を更新する
        mCurrentValue = newValue;
        // 735 thousandths prints as 73.5.
        String text = "%d.%d".formatted(newValue / 10, newValue % 10);
        setVisible(true);
        setText(text);
    }
}
