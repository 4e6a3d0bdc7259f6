package com.brarivo.lib.bldt.parser;

import com.brarivo.lib.bldt.ContentDescription;
import com.brarivo.lib.bldt.TableDescription;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * スコアJSON形式 (難易度表のデータ部) のパーサ。データ部は譜面情報オブジェクトの配列で、
 * 譜面情報は "level", "md5", "sha256", "title", "artist" などを持つ。
 *
 * <p>ローカルデータベースの難易度表ファイルも同じ形式。</p>
 */
public final class ScoreJsonParser {
	/**
	 * データ部を読んで譜面の記述にする。レベルが難易度表のレベル表記に無い譜面は読まない。
	 * ハッシュ値は小文字にする。
	 * @param table 難易度表の記述
	 * @param json データ部のJSON
	 * @return 譜面の記述。データ部に載っている順
	 * @throws JSONException データ部の形式が正しくない
	 */
	public List<ContentDescription> parse(TableDescription table, String json) {
		var ps = table.getPlayStyle();
		// This is never null, because the table's own play style is asked for.
		var labels = table.getPlayStyleDescription(ps).getLabels();
		var data = new JSONArray(json);
		var contents = new ArrayList<ContentDescription>(data.length());
		for (var i = 0; i < data.length(); i++) {
			// An element that is not an object throws JSONException and fails the whole parse.
			var o = data.getJSONObject(i);
			// The level must equal a label exactly. "12" matches, but "012" or " 12" does not. A
			// missing level reads as "", which matches no numeric label.
			var levelIndex = labels.indexOf(o.optString("level"));
			if (levelIndex >= 0) {
				contents.add(new ContentDescription(ps, levelIndex, o.optString("title"), o.optString("artist"),
						o.optString("md5").toLowerCase(), o.optString("sha256").toLowerCase()));
			}
		}
		return contents;
	}
}
