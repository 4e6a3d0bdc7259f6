package com.brarivo.app.jbmplay.draw;

/**
 * 画像疑似スプライトインターフェース
 * <p>
 * 画像の一部を切り出したクラスを示すインターフェースです。<br>
 * ImageFileクラスからの切り出しにより生成されます。<br>
 *
 */
public interface ImageRegion extends Drawable {

	/**
	 * 画像の切り取り範囲の開始座標Xを取得する。
	 * @return  画像の切り取り範囲の開始座標X
	 */
	int getSourceX();

	/**
	 * 画像の切り取り範囲の開始座標Yを取得する。
	 * @return  画像の切り取り範囲の開始座標Y
	 */
	int getSourceY();

	/**
	 * 画像の切り取り幅を取得する。
	 * @return  画像の切り取り幅
	 */
	int getSourceWidth();

	/**
	 * 画像の切り取り高さを取得する。
	 * @return  画像の切り取り高さ
	 */
	int getSourceHeight();

}
