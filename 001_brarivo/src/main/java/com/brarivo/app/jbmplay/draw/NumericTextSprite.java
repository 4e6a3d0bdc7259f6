/*
 * Draws a string right-aligned in fixed-width cells, each as wide as the glyph "0" plus PAD_CHAR
 * on both sides. setText stores the total width, and draw() measures and renders one character at
 * a time.
 */
package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;

/**
 * 数字（桁）描画テキストスプライト
 */
public class NumericTextSprite extends TextSprite {

	private static final float PAD_CHAR = 1.0f;

	private float mTextWidth;
	private float mCharWidth;
	private GlyphLayout mLayout;

	public NumericTextSprite(Vector2 size, FontData fontData) {
		this(size.x, size.y, fontData);
	}

	public NumericTextSprite(float width, float height, FontData fontData) {
		super(width, height, fontData, TextAlign.RIGHT);
		mTextWidth = 0.0f;
		mCharWidth = 0.0f;
		mLayout = new GlyphLayout();

		// 1文字分の表示幅を計算
		mLayout.setText(fontData.getBitmapFont(), "0");
		// The BitmapFont must already be built here. For example, a 10 px "0" gives 12 px cells.
		mCharWidth = mLayout.width + 2.0f * PAD_CHAR;
	}

	@Override
	public void setText(String text) {
		// textは右寄せで必ず描画されるが、内部的にsuper.setText()を呼び出す
		super.setText(text);

		// 表示文字列から表示幅計算
		mTextWidth = text.length() * mCharWidth;
	}

	@Override
	protected void draw(SpriteBatch batch) {
		// 背景をクリア
		Gdx.gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		// セットした文字列を描画する（必ず右寄せで）
		BitmapFont bf = mFontData.getBitmapFont();

		// 右寄せ＋1文字ごとセンタリングして描画する
		float x = getTextX() + getWidth() - mTextWidth;

		int areaWidth = getWidth();
		int length = mText.length();
		bf.setColor(mColor);
		// x starts where the right-aligned run begins; for example, width 100 with "123" in 12 px
		// cells gives getTextX() + 64. A 6 px "1" is then drawn at x + 3 + 1.
		for (int i = 0; i < length; i++) {
			// 現在の文字のGlyphLayoutを取得する
			mLayout.setText(bf,
					mText, i, i + 1, mColor, areaWidth, Align.left, false, "");

			// 左寄せ　+　センター
			float drawX = x + ((mCharWidth - mLayout.width) / 2) + PAD_CHAR;

			// 1文字だけ描画する
			bf.draw(batch,
					mText, drawX, mBaseY, i, i + 1, areaWidth, Align.left, false);

			// 次の文字位置
			x += mCharWidth;
		}
		// The BitmapFont is shared with every sprite made from the same FontData, so the color is
		// put back to white.
		bf.setColor(Color.WHITE); // BitmapFontの管理状態を戻す
	}

}
