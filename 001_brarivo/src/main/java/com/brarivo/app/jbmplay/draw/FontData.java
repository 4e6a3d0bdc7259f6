package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;
import com.brarivo.app.jbmplay.util.gdx.GdxUtil;
import com.brarivo.lib.util.Disposable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * BitmapFont（フォントデータ）
 * <p>
 * デコレーションクラスではない。<br>
 * フォントファイルから生成したFont情報を保持するフォントデータです。<br>
 * 本クラスで保持したBitmapFontを分散して利用する各種TextSpriteでアクセスします。<br>
 */
public class FontData implements Disposable {

	/** フォントファイル */
	private FontFile mFontFile;

	/** フォントサイズ(pixel) */
	private int mSizePx;

	/** フォントカラー */
	private Color mColor;

	/** フォント縁取り幅（pixel） */
	private float mBorderWidth;

	/** フォント縁取り色 */
	private Color mBorderColor;

	/** フォント高(pixel単位) */
	private int mTextHeight;

	/** フォントデータに含めるテキストを収集する関数 */
	private Supplier<List<String>> mStringCollector;

	/** 前回BitmapFontを生成した時点で保持していた文字セット */
	private Set<Character> mChars;

	/** フォント生成結果(未生成状態ではnull) */
	private BitmapFont mBitmapFont;

	/**
	 * FontDataを生成する。
	 * <ul>
	 *   <li>フォントカラーは白(WHITE)</li>
	 *   <li>縁取り無し(幅0、色は黒)</li>
	 * </ul>
	 *
	 * @param fontFile  フォントファイル
	 * @param sizePx    フォントサイズ(pixel)
	 * @param stringCollector   テキスト収集関数（フォントデータに含めるテキストリスト）
	 */
	public FontData(FontFile fontFile, int sizePx, Supplier<List<String>> stringCollector) {
		// The null colors are replaced by WHITE and BLACK in the full constructor.
		this(fontFile, sizePx, null, 0.0f, null, stringCollector);
	}

	/**
	 * FontDataを生成する。
	 *
	 * @param fontFile  フォントファイル
	 * @param sizePx    フォントサイズ(pixel)
	 * @param color     フォントカラー
	 * @param borderWidth   フォント縁取り幅（pixel）
	 * @param borderColor   フォント縁取り色
	 * @param stringCollector   テキスト収集関数（フォントデータに含めるテキストリスト）
	 */
	public FontData(FontFile fontFile, int sizePx,
			Color color, float borderWidth, Color borderColor,
			Supplier<List<String>> stringCollector) {
		mFontFile = fontFile;
		mSizePx = sizePx;
		mColor = Objects.isNull(color) ? Color.WHITE : color;
		// A negative border width is clamped to 0.
		mBorderWidth = Math.max(0.0f, borderWidth);
		mBorderColor = Objects.isNull(borderColor) ? Color.BLACK : borderColor;
		mTextHeight = 0;
		mStringCollector = stringCollector;
		// An empty set means the first build sees every character as new and always creates a
		// font.
		mChars = Collections.emptySet();
		mBitmapFont = null;
	}

	/**
	 * フォント高(pixel単位)を取得する。
	 * @return フォント高(pixel単位)
	 */
	public int getTextHeight() {
		return mTextHeight;
	}

	/**
	 * BitmapFontを生成する。<br>
	 * AssetManagerのリソース管理システムへのBitmapFont登録は行わない。<br>
	 * 新たな文字があった場合、次回のBitmapFontがリビルドされる。<br>
	 * ＜重要＞<br>
	 * 本メソッドは重いので、アセットロード後に呼び出しておくこと。
	 */
	public void buildBitmapFont() {
		// Throws on a null or empty list, so a font is never generated from an empty character
		// set.
		List<String> texts = mStringCollector.get();
		if (Objects.isNull(texts) || texts.isEmpty()) {
			String msg = "String collector returned null list or empty list: font=%s, size=%d".formatted(
					mFontFile.getPath(), mSizePx);
			throw new IllegalArgumentException(msg);
		}

		generateBitmapFont(texts);
	}

	/**
	 * Rebuilds only when some collected character is absent from the previous set; a collection
	 * that is a subset of the last set keeps the old font, so chars the old font had stay
	 * available.
	 */
	private void generateBitmapFont(List<String> texts) {
		boolean reCreate = false;

		// フォントセットを収集
		HashSet<Character> chars = new HashSet<>();
		int numText = texts.size();
		for (int i = 0; i < numText; i++) {
			String text = texts.get(i);
			int length = text.length();
			for (int j = 0; j < length; j++) {
				Character c = Character.valueOf(text.charAt(j));
				chars.add(c);
				// Stays true once set; the loop still runs to collect the full set for the new
				// font.
				reCreate = reCreate || mChars.contains(c) == false;
			}
		}

		// もし文字セットに含まれる状態が変わらなければ再生成は不要
		if (reCreate == false) {
			return;
		}

		// BitmapFont再生成
		StringBuilder sb = new StringBuilder(chars.size());
		// HashSet order is arbitrary, which is fine because FreeType only needs the set of
		// characters.
		chars.forEach(c -> sb.append(c));
		String characters = sb.toString();

		// テキストに含まれない文字のエリアは割り振らない
		BitmapFont bitmapFont = mFontFile.createBitmapFont(mSizePx, characters, mColor, mBorderWidth, mBorderColor);
		GdxUtil.dispose(mBitmapFont);
		mChars = chars;
		mBitmapFont = bitmapFont;

		// フォントの高さを計算
		mTextHeight = (int) Math.ceil(
			Math.abs(mBitmapFont.getAscent()) + Math.abs(mBitmapFont.getDescent()));
	}

	@Override
	public void dispose() {
		mBitmapFont = GdxUtil.dispose(mBitmapFont);
		// Resets the set so a later buildBitmapFont() rebuilds from scratch.
		mChars = Collections.emptySet(); // 最終的にGCに引き取られる想定
	}

	/**
	 * 生成済みのBitmapFontを取得する。<br>
	 * 使用してよいのはFontDataがdispose()されるまでです。<br>
	 *
	 * @return BitmapFont
	 */
	public BitmapFont getBitmapFont() {
		return mBitmapFont;
	}

	/**
	 * サイズを指定してテキスト表示スプライトを生成する。
	 * @param size      スプライトサイズ
	 * @param align     テキスト整列位置
	 * @return  テキスト表示スプライト
	 */
	public TextSprite text(Vector2 size, TextAlign align) {
		return new TextSprite(size, this, align);
	}

	/**
	 * サイズを指定してテキスト表示スプライトを生成する。
	 * @param width     スプライト幅
	 * @param height    スプライト高さ
	 * @param align     テキスト整列位置
	 * @return  テキスト表示スプライト
	 */
	public TextSprite text(float width, float height, TextAlign align) {
		return new TextSprite(width, height, this, align);
	}

	/**
	 * サイズを指定してテロップスプライトを生成する。
	 * @param size      スプライトサイズ
	 * @return  テロップスプライト
	 */
	public TelopSprite telop(Vector2 size) {
		return new TelopSprite(size, this);
	}

	/**
	 * サイズを指定してテロップスプライトを生成する。
	 * @param width     スプライト幅
	 * @param height    スプライト高さ
	 * @return  テロップスプライト
	 */
	public TelopSprite telop(float width, float height) {
		return new TelopSprite(width, height, this);
	}

}
