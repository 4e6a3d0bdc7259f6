package com.brarivo.lib.bldt;

/**
 * 難易度表に載っている譜面1つの記述。
 *
 * <p>レベルはその難易度表の、この譜面のプレイスタイルの記述 ({@link TableDescription#getPlayStyleDescription})
 * のレベル表記へのインデックスで持つ。データベースは表記に無いレベルの譜面を読み込まないので、
 * インデックスは常に有効。</p>
 */
public final class ContentDescription {
	private final PlayStyle mPlayStyle;
	private final int mLevelIndex;
	private final String mTitle;
	private final String mArtist;
	private final String mMd5;
	private final String mSha256;

	/**
	 * 譜面の記述を構築する。
	 * @param playStyle プレイスタイル
	 * @param levelIndex レベル表記のインデックス
	 * @param title タイトル
	 * @param artist アーティスト
	 * @param md5 MD5 (小文字16進、無ければ空文字列)
	 * @param sha256 SHA-256 (小文字16進、無ければ空文字列)
	 */
	public ContentDescription(PlayStyle playStyle, int levelIndex, String title, String artist, String md5, String sha256) {
		// Nothing is checked here. The level index is valid only because the parser drops levels
		// not in the labels.
		mPlayStyle = playStyle;
		mLevelIndex = levelIndex;
		mTitle = title;
		mArtist = artist;
		mMd5 = md5;
		mSha256 = sha256;
	}

	/**
	 * プレイスタイル。
	 * @return プレイスタイル
	 */
	public PlayStyle getPlayStyle() {
		return mPlayStyle;
	}

	/**
	 * レベル表記のインデックス。
	 * @return {@link PlayStyleDescription#getLabels()} へのインデックス
	 */
	public int getLevelIndex() {
		// Callers use this with getLabels().get() without a range check, as BrowseDialog does.
		return mLevelIndex;
	}

	String title() {
		return mTitle;
	}

	String artist() {
		return mArtist;
	}

	/** 小文字16進。無ければ空文字列。 */
	String md5() {
		return mMd5;
	}

	/** 小文字16進。無ければ空文字列。 */
	String sha256() {
		return mSha256;
	}
}
