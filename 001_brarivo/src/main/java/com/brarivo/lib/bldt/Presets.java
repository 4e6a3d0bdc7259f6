/*
 * Defines the built-in difficulty tables as enum constants, each building one TableDescription at
 * class initialization from its ID, display name, page address, play style, level symbol and an
 * inclusive numeric level range. The range becomes the level labels that ScoreJsonParser matches
 * each chart's "level" string against, so charts outside the range are dropped when a table is
 * read. Callers reach the built descriptor only through getTableDescription.
 */
package com.brarivo.lib.bldt;

import java.util.stream.IntStream;

/**
 * 組み込みの難易度表。宣言順が表示順。
 *
 * <p>各難易度表のレベル表記はその表の通常の範囲 (数字) で、範囲外のレベルの譜面は読まない。
 * UNIQUE は公開アドレスが分からないため、更新は {@link DifficultyTables#BASE_URL_PROPERTY} を指定した時だけできる。</p>
 */
public enum Presets {
	GENOCIDE_NORMAL("genocide_n", "Normal", "https://darksabun.club/table/archive/normal1/", PlayStyle.SINGLE, "☆", 1, 12),
	GENOCIDE_INSANE("genocide_i", "Insane", "https://darksabun.club/table/archive/insane1/", PlayStyle.SINGLE, "★", 1, 25),
	DELTA_NORMAL("delta_n", "DP Normal", "http://dpbmsdelta.web.fc2.com/table/dpdelta.html", PlayStyle.DOUBLE, "δ", 0, 13),
	DELTA_INSANE("delta_i", "DP Insane", "http://dpbmsdelta.web.fc2.com/table/insane.html", PlayStyle.DOUBLE, "★", 1, 25),
	NEW_GENERATION_NORMAL("newgen_n", "NEW GENERATION Normal", "https://rattoto10.jounin.jp/table.html", PlayStyle.SINGLE, "▽", 1, 12),
	NEW_GENERATION_INSANE("newgen_i", "NEW GENERATION Insane", "https://rattoto10.jounin.jp/table_insane.html", PlayStyle.SINGLE, "▼", 1, 25),
	STARDUST("stardust", "Stardust", "https://mqppppp.neocities.org/StardustTable.html", PlayStyle.SINGLE, "ξ", 0, 7),
	STARLIGHT("starlight", "Starlight", "https://djkuroakari.github.io/starlighttable.html", PlayStyle.SINGLE, "sr", 0, 12),
	SATELLITE("satellite", "Satellite", "https://stellabms.xyz/sl/table.html", PlayStyle.SINGLE, "sl", 0, 12),
	STELLA("stella", "Stella", "https://stellabms.xyz/st/table.html", PlayStyle.SINGLE, "st", 0, 12),
	SOLAR("solar", "Solar", "https://stellabms.xyz/so/table.html", PlayStyle.SINGLE, "so", 0, 12),
	SUPERNOVA("supernova", "Supernova", "https://stellabms.xyz/sn/table.html", PlayStyle.SINGLE, "sn", 0, 12),
	OVERJOY("overjoy", "Overjoy", "https://rattoto10.jounin.jp/table_overjoy.html", PlayStyle.SINGLE, "★★", 0, 7),
	LONG_NOTE("long_note", "LN", "http://flowermaster.web.fc2.com/lrnanido/gla/LN.html", PlayStyle.SINGLE, "◆", 1, 27),
	LUMINOUS("luminous", "Luminous", "https://ladymade-star.github.io/luminous/", PlayStyle.SINGLE, "ln", 0, 25),
	SCRATCH_3RD("scratch3", "Scratch 3rd", "http://minddnim.web.fc2.com/sara/3rd_hard/bms_sara_3rd_hard.html", PlayStyle.SINGLE, "h◎", 0, 25),
	SCRAMBLE("scramble", "Scramble", "https://egret9.github.io/Scramble/", PlayStyle.SINGLE, "SB", 0, 25),
	/**
	 * The null address makes address() return null unless the base-URL system property is set, in
	 * which case the page is derived from the ID instead.
	 */
	UNIQUE("unique", "Unique", null, PlayStyle.SINGLE, "uq", 0, 25);

	/**
	 * Built once per constant in the constructor and returned as the same instance on every call.
	 */
	private final TableDescription mTableDesc;

	private Presets(String id, String name, String url, PlayStyle playStyle, String symbol, int minLevel, int maxLevel) {
		// rangeClosed includes both ends and the labels are plain decimal strings, e.g.
		// DELTA_NORMAL with 0 and 13 yields the 14 labels "0" through "13", so level index 0 means
		// "0". For GENOCIDE_NORMAL (1 to 12), a chart at level "0" or "13" is not read.
		var labels = IntStream.rangeClosed(minLevel, maxLevel).mapToObj(Integer::toString).toList();
		mTableDesc = new TableDescription(id, name, url, playStyle, new PlayStyleDescription(symbol, labels));
	}

	/**
	 * 難易度表の記述。
	 * @return 難易度表の記述
	 */
	public TableDescription getTableDescription() {
		return mTableDesc;
	}
}
