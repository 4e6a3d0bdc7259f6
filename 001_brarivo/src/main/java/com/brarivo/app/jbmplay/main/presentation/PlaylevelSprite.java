/*
 * Shows the loaded chart's level as centered text, and hides it when the lane isn't drawn or no
 * level is available.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.draw.TextAlign;
import com.brarivo.app.jbmplay.draw.TextSprite;
import com.brarivo.app.jbmplay.global.AppSpec;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

/**
 * プレイレベル表示です。
 */
public class PlaylevelSprite extends TextSprite {
    private BeMusicLane mLane;
    /**
     * Holds the last level rendered, with -1 meaning none. The text is rebuilt only when the level
     * changes, so a first frame with no level leaves the text untouched.
     */
    private int mCurrentLv = -1;

    /**
     * コンストラクタ
     * @param lane 表示先レーン
     * @param size 表示サイズ
     */
    public PlaylevelSprite(BeMusicLane lane, Vector2 size) {
        super(size, DataProvider.font().playLevel, TextAlign.CENTER);
        mLane = lane;
    }

    @Override
    public void action(float delta) {
        PlaybackContext pc = DataProvider.playback();
        int lv = pc.isLoaded() ? AppSpec.normalizeDisplayPlayLevel(pc.meta.getPlayLevel()) : -1;
        // Any negative lv, including the -1 used when nothing is loaded, hides the sprite.
        setVisible(PresentationUtil.shouldDrawLaneDrawable(mLane) && lv >= 0);
        if (mCurrentLv != lv) {
            mCurrentLv = lv;
            String lvStr = lv >= 0 ? "Lv.%d".formatted(lv) : "";
            setText(lvStr);
        }
    }
}
