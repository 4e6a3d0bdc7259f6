/*
 * Holds each difficulty table's charts in memory, keyed by table ID. The constructor loads the
 * ID.json file of each preset through that table's parser. get never returns null and falls back
 * to an empty set. store first replaces the file through a temporary file and an atomic move, then
 * swaps the in-memory contents, so readers see either the old set or the new one.
 */
package com.brarivo.lib.bldt;

import org.json.JSONException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 難易度表のローカルデータベース。{@link DifficultyTables#DEFAULT_LOCATION} の難易度表ごとのファイル
 * (ID + ".json"、スコアJSON形式) をメモリに読み込んだもの。
 *
 * <p>更新は難易度表ごとに中身を丸ごと差し替えるので、更新中も他のスレッドから検索できる。</p>
 */
public class ContentDatabase {
	/**
	 * A concurrent map lets searches run on other threads while store replaces one table's entry.
	 */
	private final Map<String, TableContents> mTables = new ConcurrentHashMap<>();

	/**
	 * データベースを読み込む。ファイルの無い難易度表は空。
	 * @throws IOException データベースのファイルが読めないか、形式が正しくない
	 */
	public ContentDatabase() throws IOException {
		for (var preset : Presets.values()) {
			var td = preset.getTableDescription();
			var path = DifficultyTables.DEFAULT_LOCATION.resolve(td.getId() + ".json");
			// A table without a file gets no entry, so get answers TableContents.EMPTY for it.
			if (Files.exists(path)) {
				try {
					mTables.put(td.getId(), new TableContents(td.getParser().parse(td, Files.readString(path))));
				} catch (JSONException e) {
					// One broken file makes the whole constructor fail, not just that table.
					throw new IOException("%s: Broken difficulty table".formatted(path), e);
				}
			}
		}
	}

	/**
	 * 難易度表1つ分の譜面の集まりを得る。
	 * @param id 難易度表の ID ({@link TableDescription#getId()})
	 * @return 譜面の集まり。データの無い難易度表は空
	 */
	public TableContents get(String id) {
		return mTables.getOrDefault(id, TableContents.EMPTY);
	}

	/**
	 * 難易度表1つ分のデータをファイルに書き、中身を差し替える。書込みロックは呼び出し側が持つこと。
	 * @param td 難易度表の記述
	 * @param json データ部のJSON
	 * @param contents json を読んだ譜面の記述
	 * @throws IOException ファイルに書けない
	 */
	void store(TableDescription td, String json, List<ContentDescription> contents) throws IOException {
		var path = DifficultyTables.DEFAULT_LOCATION.resolve(td.getId() + ".json");
		// For example, bms.json is first written as bms.json.tmp beside it.
		var tmp = path.resolveSibling(path.getFileName() + ".tmp");
		Files.writeString(tmp, json, StandardCharsets.UTF_8);
		// The move happens only after the whole text is written, so a failed write leaves the
		// previous file in place. Files.move throws if the file system cannot move atomically.
		Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		// The map changes only after the file is in place, so any write failure leaves memory as
		// it was.
		mTables.put(td.getId(), new TableContents(contents));
	}
}
