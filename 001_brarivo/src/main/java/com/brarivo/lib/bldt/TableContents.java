/*
 * Holds one table's charts in listed order, plus a lookup index built once in the constructor.
 * Each chart is indexed under up to three keys (MD5, SHA-256, and title with artist), each
 * prefixed with its play style, so a lookup never crosses play styles. query chooses which key to
 * build from the caller's arguments.
 */
package com.brarivo.lib.bldt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * データベースに入っている難易度表1つ分の譜面の集まり。変更不可で、更新はデータベースが丸ごと差し替える。
 */
public final class TableContents {
	/**
	 * Shared instance with no charts; query on it always returns null.
	 */
	static final TableContents EMPTY = new TableContents(List.of());

	private final List<ContentDescription> mContents;
	private final Map<String, ContentDescription> mIndex = new HashMap<>();

	TableContents(List<ContentDescription> contents) {
		mContents = List.copyOf(contents);
		// 同じキーが複数あれば先に載っている方が勝つ
		for (var cd : mContents) {
			var ps = cd.getPlayStyle();
			// A chart without a hash gets no hash key, so only charts that carry a hash can be
			// found by hash.
			if (!cd.md5().isEmpty()) { mIndex.putIfAbsent(key(ps, "md5", cd.md5()), cd); }
			if (!cd.sha256().isEmpty()) { mIndex.putIfAbsent(key(ps, "sha256", cd.sha256()), cd); }
			// The title key is added even for an empty title, but query never builds such a key,
			// because it returns null for an empty title first.
			mIndex.putIfAbsent(key(ps, "title", cd.title() + '\0' + cd.artist()), cd);
		}
	}

	/**
	 * 譜面を検索する。指定したプレイスタイルの譜面だけが対象。
	 *
	 * <p>MD5 か SHA-256 のどちらかが指定されていればハッシュ値だけで照合し (どちらか一方が一致すればよい)、
	 * タイトルとアーティストは見ない。どちらも null か空ならタイトルとアーティストの完全一致で照合する。
	 * タイトルも空なら何も一致しない。</p>
	 * @param title タイトル
	 * @param artist アーティスト
	 * @param playStyle プレイスタイル
	 * @param md5 MD5 (16進、null 可)
	 * @param sha256 SHA-256 (16進、null 可)
	 * @return 一致した譜面。無ければ null
	 */
	public ContentDescription query(String title, String artist, PlayStyle playStyle, String md5, String sha256) {
		var hasMd5 = Objects.nonNull(md5) && !md5.isEmpty();
		var hasSha256 = Objects.nonNull(sha256) && !sha256.isEmpty();
		if (hasMd5 || hasSha256) {
			// SHA-256 is tried first, and MD5 is used only when that misses. Arguments are
			// lowercased, so stored hashes match only if they are lowercase, as ScoreJsonParser
			// produces.
			var cd = hasSha256 ? mIndex.get(key(playStyle, "sha256", sha256.toLowerCase())) : null;
			return (Objects.isNull(cd) && hasMd5) ? mIndex.get(key(playStyle, "md5", md5.toLowerCase())) : cd;
		}
		if (Objects.isNull(title) || title.isEmpty()) {
			return null;
		}
		// A null artist is treated as empty, e.g. title "A" with a null artist matches a chart
		// titled "A" with an empty artist.
		return mIndex.get(key(playStyle, "title", title + '\0' + Objects.requireNonNullElse(artist, "")));
	}

	/** 難易度表に載っている順の全譜面。 */
	List<ContentDescription> list() {
		return mContents;
	}

	private static String key(PlayStyle ps, String kind, String value) {
		// NUL separators keep the fields apart, e.g. SINGLE, "md5", "abc" gives
		// "SINGLE\0md5\0abc".
		return ps.name() + '\0' + kind + '\0' + value;
	}
}
