/*
 * Places a lane cover at a base y lowered by the cover exposure rate times the cover height. It is
 * shown only while playback is loaded, the lane is drawn and the exposure is non-zero. setBaseY
 * repositions the cover immediately, and action repositions it each frame while it is visible.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.brarivo.app.jbmplay.draw.BasicSprite;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.main.data.SettingsContext;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

/**
 * レーンカバーのスプライトクラスです。<br>
 */
public class LaneCoverSprite extends BasicSprite {
	/** 対象レーン */
	private BeMusicLane mLane;
	
	/** 基準y座標 */
	private float mBaseY;
	
	/**
	 * コンストラクタ
	 * @param material マテリアル画像
	 * @param lane 担当するレーン
	 */
    public LaneCoverSprite(MaterialImage material, BeMusicLane lane) {
        super(material.getTexture(), MaterialImage.RC_COVER);
        mLane = lane;
        mBaseY = 0f;
    }
    
    /**
     * 基準y座標を設定します。
     * @param y 基準y座標
     */
    public void setBaseY(float y) {
    	mBaseY = y;
    	setActualY();
    }

    /*
     * (非 Javadoc)
     * @see com.brarivo.app.jbmplay.content.AbstractScene.ActionRunnable#action(float)
     */
    @Override
    public void action(float delta) {
    	// 表示可否を判定する
    	PlaybackContext pc = DataProvider.playback();
    	SettingsContext sc = DataProvider.settings();
        // An exposure of exactly 0 hides the cover, so no position update is made for it.
        boolean visible = pc.isLoaded() && sc.spDisplay.shouldDrawLane(pc.meta, mLane) && (sc.coverExposure != 0f);

        // 表示可能な場合のみy座標の設定を行う
        setVisible(visible);
        if (visible) {
            setActualY();
        }
    }
    
    /**
     * 実際に表示するy座標を設定します。
     */
    private void setActualY() {
    	float exposureRate = DataProvider.settings().coverExposure;
        // For a cover of height h, an exposure of 0.25 places the cover 0.25h below mBaseY.
        float y = mBaseY - exposureRate * MaterialImage.SZ_COVER.y;
        setY(y);
    }
}
