package com.brarivo.app.jbmplay.avio;

import org.bytedeco.javacpp.BytePointer;

/**
 * AVFrame フォーマット取得用インターフェイス。
 */
public interface VideoFrame {
	/**
	 * サポートする画像フォーマット取得。
	 * @return サポートする画像フォーマット。AVPixelFormat の値。
	 */
	int getFramePixelFormat();

	/**
	 * 指定サイズの AVFrame のフレームサイズ情報を取得。
	 * @param width 幅。
	 * @param height 高さ。
	 * @return フレームサイズ情報。
	 */
	int[] getFrameSize(int width, int height);

	/**
	 * AVFrame のバッファを取得。
	 * @param width 幅。
	 * @param height 高さ。
	 * @param padding パディング。
	 * @return バッファ。
	 */
	BytePointer allocFrameBuffer(int width, int height, int padding);

	/**
	 * AVFrame のバッファを解放。
	 */
	void freeFrameBuffer();
}
