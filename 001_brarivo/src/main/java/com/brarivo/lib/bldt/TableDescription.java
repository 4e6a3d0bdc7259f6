package com.brarivo.lib.bldt;

import com.brarivo.lib.bldt.parser.ScoreJsonParser;

import java.net.URI;
import java.util.Objects;

/**
 * 公開されている難易度表1つの固定の記述。難易度表は1つのプレイスタイルだけを扱う。
 */
public final class TableDescription {
	private final String mId;
	private final String mName;
	private final String mUrl;
	private final PlayStyle mPlayStyle;
	private final PlayStyleDescription mPlayStyleDesc;
	/**
	 * Each description has its own parser. It is shared by everyone who holds this description.
	 */
	private final ScoreJsonParser mParser = new ScoreJsonParser();

	TableDescription(String id, String name, String url, PlayStyle playStyle, PlayStyleDescription psDesc) {
		mId = id;
		mName = name;
		mUrl = url;
		mPlayStyle = playStyle;
		mPlayStyleDesc = psDesc;
	}

	/**
	 * ID。データベースのファイル名 (ID + ".json") になる。
	 * @return ID
	 */
	public String getId() {
		return mId;
	}

	/**
	 * 難易度表の名前。
	 * @return 名前
	 */
	public String getName() {
		return mName;
	}

	/**
	 * 難易度表のデータの形式を読むパーサ。
	 * @return パーサ
	 */
	public ScoreJsonParser getParser() {
		return mParser;
	}

	/**
	 * 難易度表が扱うプレイスタイル。
	 * @return プレイスタイル
	 */
	public PlayStyle getPlayStyle() {
		return mPlayStyle;
	}

	/**
	 * プレイスタイルの記述。
	 * @param playStyle プレイスタイル
	 * @return プレイスタイルの記述。難易度表が扱わないプレイスタイルなら null
	 */
	public PlayStyleDescription getPlayStyleDescription(PlayStyle playStyle) {
		// Asking for any other play style returns null. Only the table's own style is ever
		// non-null.
		return (playStyle == mPlayStyle) ? mPlayStyleDesc : null;
	}

	/**
	 * 難易度表のページのアドレス。公式サイトであり、更新はここから読む。
	 * システムプロパティ {@value DifficultyTables#BASE_URL_PROPERTY} があればその下の ID + ".html"。
	 * @return アドレス。分からなければ null
	 */
	URI address() {
		// The property is read on every call and overrides every table, including those with a
		// fixed address.
		var base = System.getProperty(DifficultyTables.BASE_URL_PROPERTY, "");
		if (!base.isEmpty()) {
			// Trailing slashes are stripped before the ID is appended. For example, base "b//"
			// with ID "stella" gives "b/stella.html".
			return URI.create(base.replaceAll("/+$", "") + "/" + mId + ".html");
		}
		// With no property and no fixed address, the result is null.
		return Objects.isNull(mUrl) ? null : URI.create(mUrl);
	}
}
