/*
 * Shows the playback's current BPM as centred text. It hides itself while the window status is not
 * loaded, and rebuilds the text only when the BPM value changes.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.draw.TextAlign;
import com.brarivo.app.jbmplay.draw.TextSprite;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.WindowContext;

/**
 * 現在のBPM値表示を行う TextSprite クラス。
 */
public class CurrentBpmSprite extends TextSprite {
    /** 現在のBPM値 */
    private double mCurrentBpm = -1.0;

    /**
     * コンストラクタ
     * @param size Sprite サイズ (px)
     */
    public CurrentBpmSprite(Vector2 size) {
        // Uses the large numeric presentation font, centred within the given size.
        super(size, DataProvider.font().presNumericL, TextAlign.CENTER);
    }

    @Override
    public void action(float delta) {
        // ウィンドウ状態をチェック
        WindowContext wc = DataProvider.window();
        // Resetting to -1 makes the first BPM read after loading always differ, so the text is set
        // and the sprite shown again.
        if (!wc.getStatus().isLoaded) {
            mCurrentBpm = -1.0;
            setVisible(false);
            return;
        }

        // BPM値が変化していたら BPM値のテキストを更新する。
        PlaybackContext pc = DataProvider.playback();
        var currentBpm = pc.currentBpm;
        // Exact comparison against the last shown value; the -1 starting value forces the first
        // update.
        if (mCurrentBpm != currentBpm) {
            mCurrentBpm = currentBpm;
            setVisible(true);
            setText(PresentationUtil.makeShowableBpmString(mCurrentBpm));
        }
    }
}
