package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.draw.TextAlign;
import com.brarivo.app.jbmplay.draw.TextSprite;
import com.brarivo.app.jbmplay.main.data.DataProvider;

/**
 * 現在スクロール量の描画を担当する。
 */
public class CurrentScrollSprite extends TextSprite {
    private double mCurrentScroll;

    /**
     * インスタンスを構築する。
     * @param size サイズ (px単位)
     */
    public CurrentScrollSprite(Vector2 size) {
        super(size, DataProvider.font().scroll, TextAlign.CENTER);
        // -1.0 is a sentinel no real scroll value is expected to match, so the first loaded frame
        // always refreshes the text.
        mCurrentScroll = -1.0;
    }

    @Override
    public void action(float delta) {
        // The chart is read below, so its own loaded state is checked: a chart closed in this frame
        // is already gone while the window status still says loaded.
        var pc = DataProvider.playback();
        if (!pc.isLoaded()) {
            // 読込中なのでテキスト表示OFF
            mCurrentScroll = -1.0;
            setVisible(false);
            return;
        }

        // 現在のスクロール量が変化した場合のみ処理を行う
        double currentScroll = pc.currentScroll;
        // Exact double comparison is intended: any change, however small, refreshes the text;
        // equal values skip the string formatting.
        if (mCurrentScroll == currentScroll) {
            return;
        }

        // 変化があったのでテキスト表示を更新する
        mCurrentScroll = currentScroll;
        // When showScroll is false the visibility is left as it was; the value is still recorded,
        // so the text is not retried until the scroll changes again.
        if (pc.chart.showScroll) {
            setVisible(true);
            setText(PresentationUtil.makeShowableScrollString(mCurrentScroll));
        }
    }
}
