package com.brarivo.app.jbmplay.util.gdx;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;
import com.brarivo.app.jbmplay.draw.ManagedPixmap;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * libGDXのユーティリティメソッド.
 *
 */
public class GdxUtil {
	/**
	 * 適切なディスポーズ処理を行う.
	 *
	 * @param id  ディスポーズ要オブジェクト
	 * @param <O> 対応オブジェクト種類
	 * @return 常にnull
	 */
	public static <O extends Disposable> O dispose(O id) {
		// Returning null lets a caller write "x = GdxUtil.dispose(x);" so the field is cleared in
		// the same statement.
		if (Objects.nonNull(id)) {
			id.dispose();
		}
		return null;
	}

	/**
	 * 適切なディスポーズ処理を行う(ApplicationAdapter用).
	 *
	 * @param id  ディスポーズ要オブジェクト
	 * @param <O> 対応オブジェクト種類
	 * @return 常にnull
	 */
	public static <O extends ApplicationAdapter> O dispose(O id) {
		if (Objects.nonNull(id)) {
			id.dispose();
		}
		return null;
	}

	/**
	 * 座標作成.
	 * <p>
	 * Vector2生成時の利便性を考慮.
	 *
	 * @param x X座標
	 * @param y Y座標
	 * @return Vector2インスタンス
	 */
	public static Vector2 pt(float x, float y) {
		return new Vector2(x, y);
	}

	/**
	 * サイズ作成.
	 *
	 * @param width  横幅
	 * @param height 縦幅
	 * @return Vector2インスタンス
	 */
	public static Vector2 size(float width, float height) {
		return new Vector2(width, height);
	}

	/**
	 * 矩形作成.
	 * <p>
	 * Rectangle生成時の利便性を考慮.
	 *
	 * @param x      開始X座標
	 * @param y      開始Y座標
	 * @param width  横幅
	 * @param height 縦幅
	 * @return Rectangleインスタンス
	 */
	public static Rectangle rect(float x, float y, float width, float height) {
		return new Rectangle(x, y, width, height);
	}

	/**
	 * 矩形作成.
	 * <p>
	 * Rectangle生成時の利便性を考慮.
	 *
	 * @param x    開始X座標
	 * @param y    開始Y座標
	 * @param size サイズ
	 * @return Rectangleインスタンス
	 */
	public static Rectangle rect(float x, float y, Vector2 size) {
		return new Rectangle(x, y, size.x, size.y);
	}

	/**
	 * 矩形作成.
	 * <p>
	 * Rectangle生成時の利便性を考慮.
	 *
	 * @param pos    開始座標
	 * @param width  横幅
	 * @param height 縦幅
	 * @return Rectangleインスタンス
	 */
	public static Rectangle rect(Vector2 pos, float width, float height) {
		return new Rectangle(pos.x, pos.y, width, height);
	}

	/**
	 * BufferedImage→Pixmap変換.
	 *
	 * @param img 変換対象Image
	 * @return 変換結果(呼び出し元でのReleaseが必要)
	 * @throws RuntimeException 変換が出来ない場合
	 */
	public static Pixmap bufferedImageToPixmap(BufferedImage img) {
		int w = img.getWidth();
		int h = img.getHeight();
		// Four bytes per pixel are assumed, so a 10x2 image reads 80 source bytes; the raster must
		// be a byte buffer of that size or the cast and indexing fail.
		int endPtr = (w * h * 4);
		byte[] src = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
		// The caller owns the returned pixmap and must dispose it.
		ManagedPixmap pixmap = new ManagedPixmap(w, h, Pixmap.Format.RGBA8888, "bufferedImageToPixmap");
		ByteBuffer dst = pixmap.getPixels();
		dst.clear();
		// Each source pixel's four bytes are written in reverse order into the RGBA8888 buffer, so
		// the source is expected in ABGR byte order.
		for (int i = 0; i < endPtr; i += 4) {
			dst.put(src[i + 3]);
			dst.put(src[i + 2]);
			dst.put(src[i + 1]);
			dst.put(src[i + 0]);
		}
		// Flip resets the position to zero so the pixmap reads the buffer from its start.
		dst.flip();
		return pixmap;
	}
}
