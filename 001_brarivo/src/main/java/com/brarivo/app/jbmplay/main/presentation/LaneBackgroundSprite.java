/*
 * Draws the primary or secondary lane background region, and on every frame sets its opacity from
 * the lane brightness setting.
 */
package com.brarivo.app.jbmplay.main.presentation;

import com.brarivo.app.jbmplay.draw.BasicSprite;
import com.brarivo.app.jbmplay.global.AppConfig;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.lib.bms.bemusic.BeMusicLane;

/**
 * レーン背景画像を表示するスプライトクラスです。<br>
 */
public class LaneBackgroundSprite extends BasicSprite {
	/**
	 * コンストラクタ
	 * @param material マテリアル画像
	 * @param lane 対象のレーン
	 */
    public LaneBackgroundSprite(MaterialImage material, BeMusicLane lane) {
    	super(material.getTexture(), (lane == BeMusicLane.PRIMARY) ? MaterialImage.RC_PRIMARY : MaterialImage.RC_SECONDARY);
    }

    /*
     * (非 Javadoc)
     * @see com.brarivo.app.jbmplay.content.AbstractScene.ActionRunnable#action(float)
     */
    @Override
    public void action(float delta) {
    	// 設定値を取得する
    	final int laneBrightness = DataProvider.settings().laneBrightness;

    	// 背景画像の透過度を設定して表示位置を更新しておく
    	final float opacity = (float)laneBrightness / AppConfig.laneBrightness.max();
    	this.setOpacity(opacity);
    	// The position is kept while the size is forced to 430 by 700 px on every frame, whatever
    	// the source region's size.
    	this.setBounds(this.getX(), this.getY(), 430f, 700f);
    }

}
