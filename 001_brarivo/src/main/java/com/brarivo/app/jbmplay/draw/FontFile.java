/*
 * Wraps one FreeType font file and turns it into BitmapFonts on request. The generator is created
 * once in the constructor and released in dispose().
 */
package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.brarivo.app.jbmplay.util.gdx.GdxUtil;
import com.brarivo.lib.util.Disposable;

public class FontFile implements Disposable {
	private String mFilePath;
	private FreeTypeFontGenerator mGenerator;

	/**
	 * フォントファイルを生成する。
	 * @param fontFile  フォントファイルのハンドル
	 */
	public FontFile(FileHandle fontFile) {
		mFilePath = fontFile.toString();
		mGenerator = new FreeTypeFontGenerator(fontFile);
	}

	public String getPath() {
		return mFilePath;
	}

	@Override
	public void dispose() {
		mGenerator = GdxUtil.dispose(mGenerator);
	}

	/**
	 * BitmapFontを生成する。
	 * @param sizePx    フォントボックスの高さ
	 * @param characters    フォントデータが保持する文字セット
	 * @param color     フォント色
	 * @param borderWidth   縁取り幅
	 * @param borderColor   縁取り色
	 * @return  BitmapFont
	 */
	public BitmapFont createBitmapFont(int sizePx, String characters,
			Color color, float borderWidth, Color borderColor) {
		// Only the given characters are rasterized, so any other character has no glyph in the
		// result. Linear filtering smooths the glyph texture when it is scaled. Each call returns
		// a new BitmapFont, and FontData disposes the previous one itself.
		FreeTypeFontGenerator.FreeTypeFontParameter p = new FreeTypeFontGenerator.FreeTypeFontParameter();
		p.size = sizePx;
		p.characters = characters;
		p.color = color;
		p.borderWidth = borderWidth;
		p.borderColor = borderColor;
		p.minFilter = Texture.TextureFilter.Linear;
		p.magFilter = Texture.TextureFilter.Linear;
		return mGenerator.generateFont(p);
	}

}
