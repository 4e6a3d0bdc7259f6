package com.brarivo.lib.bldt;

import java.util.List;

/**
 * 難易度表の1つのプレイスタイルの記述: レベルの記号 (★ など) と、レベル表記の一覧。
 *
 * <p>レベルは記号 + 表記で表す ("★" と "12" で "★12")。{@link ContentDescription#getLevelIndex()} は
 * {@link #getLabels()} へのインデックス。</p>
 */
public final class PlayStyleDescription {
	/**
	 * The labels are copied unmodifiable, so later changes to the caller's list never reach
	 * getLabels, and a null label throws.
	 */
	private final String mSymbol;
	private final List<String> mLabels;

	PlayStyleDescription(String symbol, List<String> labels) {
		mSymbol = symbol;
		// A level index is an index into this list. Changing the list's order or length changes
		// the meaning of stored indexes.
		mLabels = List.copyOf(labels);
	}

	/**
	 * レベルの記号。
	 * @return レベルの記号
	 */
	public String getSymbol() {
		return mSymbol;
	}

	/**
	 * レベル表記の一覧。易しい順。
	 * @return レベル表記の一覧 (変更不可)
	 */
	public List<String> getLabels() {
		return mLabels;
	}
}
