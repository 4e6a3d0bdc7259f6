package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.brarivo.lib.util.Disposable;

/**
 * 画像ファイル
 * <p>
 * 画像読み込み用エントリークラスです。<br>
 * 画像を読み込んで各種スプライトを作成します。
 * </p>
 */
public class ImageFile implements Disposable {

	/** テクスチャ */
	private Texture	mTexture;

	/**
	 * ImageFileを生成する。
	 * @param imageFile 画像ファイル
	 */
	public ImageFile(FileHandle imageFile) {
		// Created as a ManagedTexture so it is listed in DrawSystem's resources until disposed;
		// the file path is its remark.
		mTexture = new ManagedTexture(imageFile, imageFile.toString());
	}

	/**
	 * 画像を疑似スプライトとして切り出す。
	 * @param srcRange      切り出す画像範囲
	 * @return  画像に対応するスプライト
	 */
	public BasicRegion region(Rectangle srcRange) {
		// Every region, sprite and animation made here shares this one texture and does not own
		// it; disposing the ImageFile leaves them all pointing at a disposed texture.
		return new BasicRegion(mTexture, srcRange);
	}

	/**
	 * 画像を疑似スプライトとして切り出す。
	 * @param position      切り出す画像の起点位置
	 * @param size          切り出す画像の範囲サイズ
	 * @return  画像に対応するスプライト
	 */
	public BasicRegion region(Vector2 position, Vector2 size) {
		return new BasicRegion(mTexture, position, size);
	}

	/**
	 * 画像を疑似スプライトとして切り出す。
	 * @param srcX      切り出す画像の起点位置X
	 * @param srcY      切り出す画像の起点位置Y
	 * @param srcWidth      切り出す画像の範囲幅
	 * @param srcHeight     切り出す画像の範囲高さ
	 * @return  画像に対応するスプライト
	 */
	public BasicRegion region(float srcX, float srcY, float srcWidth, float srcHeight) {
		return new BasicRegion(mTexture, srcX, srcY, srcWidth, srcHeight);
	}

	/**
	 * 画像に対応するスプライトを作成する<br>
	 * @param srcRange  原本テクスチャの切り抜き範囲
	 * @return  画像に対応するスプライト
	 */
	public BasicSprite sprite(Rectangle srcRange) {
		return new BasicSprite(mTexture, srcRange);
	}

	/**
	 * 画像に対応するスプライトを作成する<br>
	 * @param position  原本テクスチャの開始座標
	 * @param size  原本テクスチャの切り抜き範囲（座標開始点からのサイズ）
	 * @return  画像に対応するスプライト
	 */
	public BasicSprite sprite(Vector2 position, Vector2 size) {
		return new BasicSprite(mTexture, position, size);
	}

	/**
	 * 画像に対応するスプライトを作成する<br>
	 * @param srcX  原本テクスチャの開始座標X
	 * @param srcY  原本テクスチャの開始座標Y
	 * @param srcWidth  原本テクスチャの切り抜き範囲の幅
	 * @param srcHeight 原本テクスチャの切り抜き範囲の高さ
	 * @return  画像に対応するスプライト
	 */
	public BasicSprite sprite(float srcX, float srcY, float srcWidth, float srcHeight) {
		return new BasicSprite(mTexture, srcX, srcY, srcWidth, srcHeight);
	}

	/**
	 * 単発アニメーションスプライトを作成する（通常種類）<br>
	 * <p>
	 * 1アニメーションが数フレームで構成された画像ファイルを基にするスプライトです。<br>
	 * 自動的に休まず進行し、全フレームが終わると「終了状態」となります。<br>
	 * animate()が呼び出された最初のフレームで開始状態となります。<br>
	 * </p>
	 * @param frameDuration フレーム時間
	 * @param position      アニメテクスチャの開始座標
	 * @param size          アニメテクスチャの切り抜き範囲（開始座標からのサイズ）
	 * @param numH          テクスチャを横方向に分割した枚数
	 * @param numV          テクスチャを縦方向に分割した枚数
	 * @return  単発アニメーションスプライト
	 */
	public AnimationSprite animeNormal(float frameDuration,
			Vector2 position, Vector2 size, int numH, int numV) {
		// NORMAL plays once and then stays finished; the texture is divided into numH by numV
		// frames.
		return new AnimationSprite(AnimationType.NORMAL, frameDuration, mTexture, position, size, numH, numV);
	}

	/**
	 * 単発アニメーションスプライトを作成する（通常種類）<br>
	 * <p>
	 * 1アニメーションが数フレームで構成された画像ファイルを基にするスプライトです。<br>
	 * 自動的に休まず進行し、全フレームが終わると「終了状態」となります。<br>
	 * animate()が呼び出された最初のフレームで開始状態となります。<br>
	 * </p>
	 * @param frameDuration フレーム時間
	 * @param srcX          アニメテクスチャの開始座標X
	 * @param srcY          アニメテクスチャの開始座標Y
	 * @param srcWidth      アニメテクスチャの切り抜き範囲の幅
	 * @param srcHeight     アニメテクスチャの切り抜き範囲の高さ
	 * @param numH          テクスチャを横方向に分割した枚数
	 * @param numV          テクスチャを縦方向に分割した枚数
	 * @return  単発アニメーションスプライト
	 */
	public AnimationSprite animeNormal(float frameDuration,
			float srcX, float srcY, float srcWidth, float srcHeight, int numH, int numV) {
		return new AnimationSprite(AnimationType.NORMAL, frameDuration, mTexture, srcX, srcY, srcWidth, srcHeight, numH, numV);
	}

	/**
	 * 繰り返しアニメーションスプライトを作成する<br>
	 * <p>
	 * 数フレームで構成された画像ファイルを基にするアニメーションスプライトです。<br>
	 * 全フレームが終わると自動的に先頭に戻り、再び進行します。永久に続きます。<br>
	 * </p>
	 * @param frameDuration フレーム時間
	 * @param position      アニメテクスチャの開始座標
	 * @param size          アニメテクスチャの切り抜き範囲（開始座標からのサイズ）
	 * @param numH          テクスチャを横方向に分割した枚数
	 * @param numV          テクスチャを縦方向に分割した枚数
	 * @return  繰り返しアニメーションスプライト
	 */
	public AnimationSprite animeLoop(float frameDuration,
			Vector2 position, Vector2 size, int numH, int numV) {
		// LOOP returns to the first frame after the last one, with no end.
		return new AnimationSprite(AnimationType.LOOP, frameDuration, mTexture, position, size, numH, numV);
	}

	/**
	 * 繰り返しアニメーションスプライトを作成する<br>
	 * <p>
	 * 数フレームで構成された画像ファイルを基にするアニメーションスプライトです。<br>
	 * 全フレームが終わると自動的に先頭に戻り、再び進行します。永久に続きます。<br>
	 * </p>
	 * @param frameDuration フレーム時間
	 * @param srcX      アニメテクスチャの開始座標X
	 * @param srcY      アニメテクスチャの開始座標Y
	 * @param srcWidth  アニメテクスチャの切り抜き範囲の幅
	 * @param srcHeight アニメテクスチャの切り抜き範囲の高さ
	 * @param numH      テクスチャを横方向に分割した枚数
	 * @param numV      テクスチャを縦方向に分割した枚数
	 * @return  繰り返しアニメーションスプライト
	 */
	public AnimationSprite animeLoop(float frameDuration,
			float srcX, float srcY, float srcWidth, float srcHeight, int numH, int numV) {
		return new AnimationSprite(AnimationType.LOOP, frameDuration, mTexture, srcX, srcY, srcWidth, srcHeight, numH, numV);
	}

	@Override
	public void dispose() {
		// Also unregisters the texture from DrawSystem through ManagedTexture.dispose().
		mTexture.dispose();
	}

	// 本来は管理用ラッパとして封印したいが、
	// プログラムからダイレクトに画像を登録して使用する場合もあるので、
	// テクスチャの取り扱いは消さずに残しておく
	public Texture getTexture() {
		return mTexture;
	}

}
