package com.brarivo.lib.bldt;

import java.awt.Window;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Map;

/**
 * 難易度表ブラウザ ({@link DifficultyTables#guiBrowse}) の機能の有無と、ホスト側の処理。
 */
public interface GuiOption {
	/**
	 * 難易度表の公式サイトを開く機能を使うかどうか。
	 * @return 使うなら true
	 */
	boolean supportOfficialSite();

	/**
	 * データベースの更新機能を使うかどうか。
	 * @return 使うなら true
	 */
	boolean supportUpdate();

	/**
	 * 更新ログを表示する機能を使うかどうか。
	 * @return 使うなら true
	 */
	boolean supportShowLog();

	/**
	 * 更新ログの出力先を開く。更新ごとに1回呼ばれ、UTF-8 のテキストが書かれて閉じられる。
	 * @return 更新ログの出力先
	 * @throws IOException 開けない
	 */
	OutputStream openLog() throws IOException;

	/**
	 * 更新ログを表示する。
	 * @param dialog 難易度表ブラウザのウィンドウ
	 * @throws IOException 表示できない
	 */
	void showLog(Window dialog) throws IOException;

	/**
	 * 更新結果を受け取る。更新ごとに、更新処理のスレッドから呼ばれる。
	 * @param results 難易度表の ID ごとの更新結果
	 */
	void updateResult(Map<String, UpdateResult> results);

	/**
	 * 更新で難易度表を1つ読む時の、接続と応答それぞれのタイムアウト。
	 * @return タイムアウト
	 */
	Duration updateTimeout();
}
