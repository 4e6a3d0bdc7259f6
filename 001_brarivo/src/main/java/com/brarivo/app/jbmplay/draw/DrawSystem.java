/*
 * Holds one process-wide drawing service that owns a vertical gradient shader and keeps a registry
 * of managed pixmaps and textures. The shader exists only between initialize() and terminate(),
 * and the two assert helpers make any other call order throw IllegalStateException. The registry
 * works whether or not initialize() has run: ManagedPixmap and ManagedTexture add their
 * ManagedInfo when built and remove it on dispose, and activeResources() streams what remains.
 */
package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

public class DrawSystem {

	/**
	 * Takes the vertex source of SpriteBatch's default shader so that v_color and v_texCoords
	 * match what the fragment stage below reads.
	 */
	private static final String SRC_VERTICAL_GRADIENT_VERTEX =
		SpriteBatch.createDefaultShader().getVertexShaderSource();

	/**
	 * Blends each fragment's color toward u_gradientColor by its window height. For example, with
	 * u_targetHeight 600 and gl_FragCoord.y 150, y is 0.25 and strength is 0.75. Alpha comes from
	 * the glyph texture. This class never sets either uniform, so whoever binds the shader must
	 * set both.
	 */
	private static final String SRC_VERTICAL_GRADIENT_FRAGMENT = """
			#ifdef GL_ES
			precision mediump float;
			#endif

			// BitmapFont のフォントテクスチャ
			// 名前は 必ず u_texture にする。これは SpriteBatch のデフォルト仕様となる
			// libGDX の SpriteBatch が描画時に u_texture を設定している
			uniform sampler2D u_texture;

			// 中央で最も強く出したい色
			uniform vec4 u_gradientColor;

			// 描画先の高さ(ピクセル単位)
			uniform float u_targetHeight;

			// SpriteBatch / BitmapFont から来る値
			varying vec4 v_color;
			varying vec2 v_texCoords;

			void main() {
				// 現在描画中のピクセルのY座標を、描画先全体の高さで 0.0 ～ 1.0 に正規化する
				// gl_FragCoord.y は描画先の下端を 0 とするウィンドウ座標
				float y = clamp(gl_FragCoord.y / u_targetHeight, 0.0, 1.0);

				// グラデーションカラーの強度
				// 0 = 元のカラーが出る, 1 = グラデーションカラーが出る
				float strength = 1.0 - y;  // 下ほどグラデーションカラー

				// BitmapFontの元の色（フォント色 × テクスチャ）
				vec4 baseColor = v_color * texture2D(u_texture, v_texCoords);

				// 元の文字色とグラデーションカラーを強度に応じて合成する
				// ※RGB値のみ合成しアルファ値は元のフォント形状を維持する
				vec3 mixedRgb = mix(baseColor.rgb, u_gradientColor.rgb, strength);

				// 最終カラーの決定
				gl_FragColor = vec4(mixedRgb, baseColor.a);
			}""";

	private static DrawSystem sInstance = new DrawSystem();

	/**
	 * A TreeSet ordered by ManagedInfo.compareTo, so entries iterate in creation order.
	 */
	private Set<ManagedInfo> mInfoSet;
	private boolean mInitialized;
	private ShaderProgram mVerticalGradientShader;

	public static DrawSystem getInstance() {
		return sInstance;
	}

	private DrawSystem() {
		mInfoSet = new TreeSet<>();
		mInitialized = false;
		mVerticalGradientShader = null;
	}

	/**
	 * 描画システムを初期化する。<br>
	 * <ul>
	 * <li>垂直グラデーション用のシェーダプログラムを生成する</li>
	 * </ul>
	 */
	public void initialize() {
		assertTerminated();

		// シェーダを生成
		mVerticalGradientShader = new ShaderProgram(
				SRC_VERTICAL_GRADIENT_VERTEX, SRC_VERTICAL_GRADIENT_FRAGMENT);
		// On a compile failure the shader log goes into the exception and mInitialized stays
		// false.
		if (mVerticalGradientShader.isCompiled() == false) {
			String msg = "Failed to compile vertical gradient shader: %s".formatted(
					mVerticalGradientShader.getLog());
			throw new IllegalStateException(msg);
		}

		// フラグON
		mInitialized = true;
	}

	/**
	 * 描画システムを終了する。<br>
	 * <ul>
	 * <li>保有するシェーダプログラムを破棄する</li>
	 * </ul>
	 */
	public void terminate() {
		assertInitialized();

		// シェーダプログラムを破棄
		mVerticalGradientShader.dispose();
		mVerticalGradientShader = null;

		// フラグOFF
		mInitialized = false;
	}

	public ShaderProgram getVerticalGradientShader() {
		assertInitialized();

		return mVerticalGradientShader;
	}

	/**
	 * 本システム管理下にあるリソースの情報一覧を取得する。<br>
	 * デバッグ用途を想定しています。通常時の使用は非推奨です。
	 *
	 * @return リソース情報のストリーム
	 */
	public Stream<ManagedInfo> activeResources() {
		return mInfoSet.stream();
	}

	/**
	 * A null info is ignored and handed back unchanged. Pixmaps are made on loader and graph
	 * threads too, so the set is changed under this object's lock.
	 */
	synchronized ManagedInfo registerManaged(ManagedInfo info) {
		if (Objects.nonNull(info)) {
			mInfoSet.add(info);
		}
		return info;
	}

	synchronized ManagedInfo unregisterManaged(ManagedInfo info) {
		if (Objects.nonNull(info)) {
			mInfoSet.remove(info);
		}
		// Always returns null, so a caller can write mInfo = unregisterManaged(mInfo) and clear
		// its handle in one step.
		return null;
	}

	/**
	 * 初期化されていない場合に例外を送出する
	 */
	private void assertInitialized() {
		if (mInitialized == false) {
			throw new IllegalStateException("DrawSystem is not initialized");
		}
	}

	/**
	 * 初期化済みの場合に例外を送出する
	 */
	private void assertTerminated() {
		if (mInitialized) {
			throw new IllegalStateException("DrawSystem is already initialized");
		}
	}
}
