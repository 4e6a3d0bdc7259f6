package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.brarivo.app.jbmplay.global.Actionable;
import com.brarivo.lib.util.Disposable;

/**
 * 描画可能なリソースインターフェース
 */
public interface Drawable extends Disposable, Actionable {

	/**
	 * 自身を描画する。
	 *
	 * @param batch  SpriteBatch
	 */
	void render(SpriteBatch batch);

}
