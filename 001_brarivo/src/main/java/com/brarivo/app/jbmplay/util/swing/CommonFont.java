package com.brarivo.app.jbmplay.util.swing;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

/**
 * 共通フォント設定.
 *
 */
public class CommonFont {

	private static Font sFont = null;

	/**
	 * 共通フォント設定.
	 *
	 * @param path このパスのフォントを読み込み
	 * @param style フォントスタイル
	 * @param pt フォントサイズ
	 * @throws IOException フォント読み込みに失敗した時
	 */
	public static void setup(String path, int style, float pt) throws Exception {

		// Only the first call loads a font; later calls are ignored even with a different path,
		// style or size.
		if (Objects.nonNull(sFont)) {
			// 1回のみ実行可能とする.
			return;
		}

		try (InputStream isFont = open(path)) {
			// The raw font is kept in sFont; the derived style and size only reach the Swing
			// defaults.
			sFont = Font.createFont(Font.PLAIN, isFont);
			Font fontDefault = sFont.deriveFont(style, pt);
			UiUtil.setSwingUiFonts(fontDefault);
		}
	}

	/**
	 * 設定フォント取得.
	 *
	 * @return フォント
	 */
	public static Font get() {
		return sFont;
	}

	/**
	 * フォント読み込みストリームのオープン.
	 * <p>
	 * 読み込み対象はクラスパス上のリソース
	 *
	 * @param path このパスのフォントを読み込み
	 * @return フォントの入力ストリーム
	 * @throws IOException フォント読み込みに失敗した時
	 */
	private static InputStream open(String path) throws IOException {

		// The path is resolved relative to this class's package unless it starts with "/".
		InputStream is = CommonFont.class.getResourceAsStream(path);

		if (Objects.isNull(is)) {
			String msg = "Failed to open font: %s".formatted(path);
			throw new IOException(msg);
		}

		return is;
	}
}
