/*
 * Draws the label's text one character at a time in fixed-width cells sized from the glyph "0",
 * with leading zeros of numbers dimmer than the other digits. setText splits the text into up to
 * five draw elements, each a character range with a color index, and setupNumberPart fills one
 * pair of elements for each number. draw walks those elements in order, and setStyle re-measures
 * the cell width whenever the font changes.
 */
package com.brarivo.app.jbmplay.util.gdx;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Align;
import com.brarivo.app.jbmplay.util.ValueUtil;

import java.util.Objects;

/**
 * ゼロ色変換対応数値ラベル.
 *
 */
public class NumericLabel extends Label {

	/** 文字の左右に空ける隙間(ピクセル)。 */
	private static final float PAD_CHAR = 1;

	/** 色・通常。 */
	private final static Color C_NORMAL = new Color(0x99bbffff);

	/** 色・ゼロ数値。 */
	private final static Color C_ZERO = new Color(0x445577ff);

	/**
	 * 描画要素データクラス.
	 *
	 */
	private static class DrawElement {
		int start;
		int end;
		int iCol;

		void set(int start, int end, boolean isNormalColor) {
			this.start = start;
			this.end = end;
			this.iCol = (isNormalColor ? 0 : 1);
		}
	}

	/** テキスト。 */
	private String mText;

	/** 描画色(通常、ゼロ数値)。 */
	private Color[] mColors = { C_NORMAL, C_ZERO };

	/** 文字幅。 */
	private float mCharWidth = 0;

	/** 描画要素数。 */
	private int mNumDraw;

	/** 描画要素配列。 */
	private DrawElement[] mDraws = { new DrawElement(), new DrawElement(), new DrawElement(), new DrawElement(),
			new DrawElement(), };

	/** GlyphLayout。 */
	private GlyphLayout mLayout = new GlyphLayout();

	/**
	 * コンストラクタ.
	 *
	 * @param text テキスト
	 * @param skin スキン
	 */
	public NumericLabel(CharSequence text, Skin skin) {
		super(text, skin);
		// The text given to the Label constructor is not parsed here, so this class draws nothing
		// until setText(CharSequence) is called.
		this.mText = "";
		this.mNumDraw = 0;
		updateStyle();
	}

	@Override
	public void setStyle(LabelStyle style) {
		super.setStyle(style);
		// Field initializers run only after the super constructor returns, so a setStyle call made
		// from inside that constructor sees mColors still null; the check skips measuring then,
		// and the constructor calls updateStyle itself.
		if (Objects.nonNull(mColors)) {
			updateStyle();
		}
	}

	/**
	 * 文字の幅を再計算.
	 *
	 */
	private void updateStyle() {

		LabelStyle newStyle = getStyle();
		this.mLayout.setText(newStyle.font, "0");
		// For example, a 10-pixel "0" gives 12-pixel cells.
		this.mCharWidth = (this.mLayout.width + (PAD_CHAR * 2)); // 左右PAD_CHARピクセルの隙間を空ける目的
	}

	@Override
	public boolean setText(int intValue) {
		// The int overload is rejected, so every text change goes through the CharSequence setter
		// that rebuilds the draw elements.
		throw new UnsupportedOperationException();
	}

	@Override
	public void setText(CharSequence newText) {

		super.setText(newText);
		this.mNumDraw = 0;

		this.mText = (Objects.isNull(newText) ? "" : newText.toString());

		if (this.mText.isEmpty()) {
			// 空
			return;
		}

		if (ValueUtil.isDigit(this.mText.charAt(0)) == false) {
			// 数値ではない
			this.mNumDraw = 1;
			this.mDraws[0].set(0, this.mText.length(), false);
			return;
		}

		// Only the first slash splits the text: elements 0 and 1 hold the left number, element 2
		// holds the slash in normal color, and elements 3 and 4 hold the rest. For example,
		// "007/120" gives [0,2) dim, [2,3) normal, the slash, [4,7) normal and an empty range.
		int posSeparator = this.mText.indexOf('/');
		if (posSeparator == -1) {
			this.mNumDraw = 2;
			setupNumberPart(0, 0, this.mText.length());

		} else {
			this.mNumDraw = 5;
			setupNumberPart(0, 0, posSeparator);
			this.mDraws[2].set(posSeparator, posSeparator + 1, true);
			setupNumberPart(3, posSeparator + 1, this.mText.length());
		}
	}

	/**
	 * [0/0]等で/を挟んだ両側の数値部分設定.
	 *
	 * @param iDrawBase 描画要素頭インデクス(iDrawBase+0に開始"0"部分、iDrawBase+1に残り部分が設定される)
	 * @param numStart  数値部開始位置
	 * @param numEnd    数値部終了位置+1
	 */
	private void setupNumberPart(int iDrawBase, int numStart, int numEnd) {
		int plast0 = -1;
		for (int i = numStart; i < numEnd; ++i) {
			if (this.mText.charAt(i) != '0') {
				break;
			}
			plast0 = i;
		}
		if (plast0 >= numStart) {
			// The last zero of the run stays dim only if a digit follows it; otherwise it is the
			// whole value and is drawn in normal color. For example, "000" gives [0,2) dim and
			// [2,3) normal, and "0" gives an empty dim range and [0,1) normal.
			if (((plast0 + 1) < numEnd) && ValueUtil.isDigit(this.mText.charAt(plast0 + 1))) {
				// 次が数値
			} else {
				// 次が非数値
				--plast0;
			}
			this.mDraws[iDrawBase + 0].set(numStart, plast0 + 1, false);
			this.mDraws[iDrawBase + 1].set(plast0 + 1, numEnd, true);

		} else {
			// 先頭にゼロ無し
			this.mDraws[iDrawBase + 0].set(numStart, numEnd, true);
			this.mDraws[iDrawBase + 1].set(numEnd, numEnd, true);
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {

		validate();

		BitmapFont font = this.getStyle().font;
		float ox = this.getX();
		// This is the vertical middle of the actor plus half the cap height, because
		// BitmapFont.draw places text by its top line.
		float oy = this.getY() + (this.getHeight() / 2) + ((font.getCapHeight() / 2));
		float textWidth = (this.mText.length() * this.mCharWidth);
		float width = this.getWidth();

		int align = this.getLabelAlign();
		// Text width comes from the character count, so 5 characters in 12-pixel cells span 60
		// pixels. In a 100-pixel actor, right alignment shifts that text by 40 and center
		// alignment by 20; any other alignment starts it at the left edge.
		if ((align & Align.right) != 0) {
			ox += (width - textWidth);
		} else if ((align & Align.center) != 0) {
			ox += ((width - textWidth) / 2);
		}

		for (int i = 0; i < this.mNumDraw; ++i) {
			DrawElement de = this.mDraws[i];
			Color colText = this.mColors[de.iCol];
			font.setColor(colText);

			for (int j = de.start; j < de.end; ++j) {
				// 1文字描画
				this.mLayout.setText(font, this.mText, j, j + 1, colText, textWidth, Align.left, false, "");
				// Each glyph is measured on its own and offset so that it sits in the middle of
				// its cell.
				float lox = ((this.mCharWidth - this.mLayout.width) / 2);
				font.draw(batch, this.mText, ox + lox, oy, j, j + 1, textWidth, Align.left, false);

				ox += this.mCharWidth;
			}
		}

		font.setColor(Color.WHITE);
	}
}
