/*
 * Entry point for the difficulty tables: it holds the database location, the UI language and
 * texts, and opens the browser dialog. update refreshes every preset table in turn while holding a
 * lock file in the database folder. For each table it fetches the page, follows it to the header
 * JSON and then to the data JSON, parses the charts, and only then stores them. A failure in one
 * table is recorded as that table's result without stopping the others. A failure that stops the
 * whole run, such as a lock held elsewhere or an unopenable log, marks every table still without a
 * result as failed. Results stay in preset order and are both returned and given to GuiOption.
 */
package com.brarivo.lib.bldt;

import com.brarivo.lib.logger.Log;
import com.brarivo.lib.util.Assertion;
import com.brarivo.lib.util.LockFile;

import org.json.JSONObject;

import java.awt.Window;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * 難易度表 (BLDT) の入口。
 *
 * <p>ローカルデータベースは {@link #DEFAULT_LOCATION} に難易度表ごとのファイルと書込みロック
 * (".write.lock") を置く。更新は各難易度表を公開の難易度表形式で読む: HTML ページの
 * {@code <meta name="bmstable" content="...">} がヘッダ部 JSON を指し、ヘッダ部の "data_url" がデータ部 JSON を指す。</p>
 *
 * <p>システムプロパティ {@code bldt.baseurl} (例: {@code http://localhost:8000}) を指定すると、
 * 全ての難易度表のアドレスをその下の ID + ".html" にする (手元の代替サーバを使う時用)。</p>
 */
public final class DifficultyTables {
	/** ローカルデータベースの場所: ユーザーホームの .com.brarivo/bldt */
	public static final Path DEFAULT_LOCATION = Path.of(System.getProperty("user.home"), ".com.brarivo", "bldt");

	/** 難易度表のアドレスの基点を指定するシステムプロパティ名 */
	static final String BASE_URL_PROPERTY = "bldt.baseurl";

	/**
	 * Matches one whole meta tag, up to its first '>', ignoring case.
	 */
	private static final Pattern META_TAG = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * Group 1 is the attribute name. Groups 2, 3 and 4 hold a double-quoted, a single-quoted or an
	 * unquoted value; only one of them matches.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

	/** UIの文字列: 英語, 日本語, 韓国語 */
	private static final Map<String, String[]> TEXTS = Map.of(
			"title", new String[] { "Difficulty tables", "難易度表", "난이도표" },
			"update", new String[] { "Update", "更新", "업데이트" },
			"site", new String[] { "Official site", "公式サイト", "공식 사이트" },
			"log", new String[] { "Show log", "ログを表示", "로그 보기" },
			"close", new String[] { "Close", "閉じる", "닫기" },
			"level", new String[] { "Level", "レベル", "레벨" },
			"name", new String[] { "Title", "タイトル", "제목" },
			"artist", new String[] { "Artist", "アーティスト", "아티스트" },
			"updating", new String[] { "Updating...", "更新中...", "업데이트 중..." },
			"error", new String[] { "Error", "エラー", "오류" });

	/**
	 * Volatile, so a locale set on any thread is seen by the dialog on the event thread.
	 * Locale.ROOT has an empty language and so picks English.
	 */
	private static volatile Locale sLocale = Locale.ROOT;

	private DifficultyTables() {
	}

	/**
	 * 難易度表ブラウザの表示言語を設定する。日本語と韓国語以外は英語。
	 * @param locale ロケール
	 */
	public static void setLocale(Locale locale) {
		Assertion.assertArgNotNull(locale, "locale");
		sLocale = locale;
	}

	/**
	 * 難易度表ブラウザを開き、閉じられるまで待つ。Swing のイベントスレッドから呼ぶこと。
	 * @param parent 親ウィンドウ
	 * @param db ローカルデータベース。更新するとこのインスタンスの中身が変わる
	 * @param option 機能の有無とホスト側の処理
	 */
	public static void guiBrowse(Window parent, ContentDatabase db, GuiOption option) {
		Assertion.assertArgNotNull(db, "db");
		Assertion.assertArgNotNull(option, "option");
		// The dialog is application-modal, so setVisible returns only after it is closed.
		new BrowseDialog(parent, db, option).setVisible(true);
	}

	static String text(String key) {
		var lang = sLocale.getLanguage();
		// Locale.JAPAN has language "ja" and picks index 1, and any language other than ja or ko
		// picks 0. key must be one of the keys of TEXTS, or the lookup gives null and the indexing
		// throws.
		return TEXTS.get(key)[lang.equals("ja") ? 1 : lang.equals("ko") ? 2 : 0];
	}

	/**
	 * 全ての難易度表を読み直してデータベースを更新する。書込みロックを持って書き、
	 * 読めなかった難易度表はそのまま残す。結果は {@link GuiOption#updateResult} にも渡す。
	 * @param db ローカルデータベース
	 * @param option 更新ログの出力先とタイムアウト
	 * @return 難易度表の ID ごとの更新結果
	 */
	static Map<String, UpdateResult> update(ContentDatabase db, GuiOption option) {
		var results = new LinkedHashMap<String, UpdateResult>();
		var timeout = option.updateTimeout();
		// The writer flushes on each printf, so lines written before a failure still reach the
		// log. The HTTP client is closed with it at the end.
		try (var log = new PrintWriter(new OutputStreamWriter(option.openLog(), StandardCharsets.UTF_8), true);
				var http = HttpClient.newBuilder().connectTimeout(timeout).followRedirects(HttpClient.Redirect.NORMAL).build()) {
			log.printf("BLDT update: %s%n", ZonedDateTime.now());
			try {
				// The folder must exist before the lock file can be created inside it.
				Files.createDirectories(DEFAULT_LOCATION);
				var writeLock = new LockFile(DEFAULT_LOCATION.resolve(".write.lock"));
				// If the lock is held elsewhere, the IOException goes to the outer catch and every
				// table gets that failure.
				if (!writeLock.lock()) {
					throw new IOException("The database is being written by another program");
				}
				try {
					for (var preset : Presets.values()) {
						var td = preset.getTableDescription();
						UpdateResult result;
						try {
							result = updateTable(http, timeout, db, td);
						} catch (IOException | RuntimeException e) {
							// 通信・形式・書込みの失敗。この難易度表のデータベースは変わらない
							result = new UpdateResult(false, e.toString());
						} catch (InterruptedException e) {
							// Restores the interrupt flag cleared by the exception, then records
							// the failure and moves on to the next table.
							Thread.currentThread().interrupt();
							result = new UpdateResult(false, e.toString());
						}
						results.put(td.getId(), result);
						log.printf("%s (%s): %s%n", td.getId(), td.address(), result);
					}
				} finally {
					// Released even if a table throws something not caught above.
					writeLock.unlock();
				}
			} catch (IOException e) {
				log.printf("%s%n", e);
				// putIfAbsent inside failRest keeps results already recorded and fills only the
				// missing IDs.
				failRest(results, e);
			}
		} catch (IOException e) {
			// 更新ログが開けない
			Log.stackTrace("Failed to update BLDT database", e);
			failRest(results, e);
		}
		// Called even after a total failure, so GuiOption always gets one result per preset.
		option.updateResult(results);
		return results;
	}

	private static void failRest(Map<String, UpdateResult> results, IOException e) {
		for (var preset : Presets.values()) {
			results.putIfAbsent(preset.getTableDescription().getId(), new UpdateResult(false, e.toString()));
		}
	}

	private static UpdateResult updateTable(HttpClient http, Duration timeout, ContentDatabase db, TableDescription td)
			throws IOException, InterruptedException {
		var page = td.address();
		if (Objects.isNull(page)) {
			throw new IOException("No address is known for this table");
		}
		// ページがヘッダ部 JSON そのものを指している難易度表もある
		var body = fetch(http, timeout, page);
		var headerUri = body.stripLeading().startsWith("{") ? page : page.resolve(bmstableMeta(body));
		// Reuses the page body when the page is the header, saving a second request.
		var header = new JSONObject(headerUri.equals(page) ? body : fetch(http, timeout, headerUri));
		// data_url is resolved against the header's URI, not the page's. A missing key throws
		// JSONException, which update records as that table's failure.
		var dataUri = headerUri.resolve(header.getString("data_url"));
		var json = fetch(http, timeout, dataUri);
		// Parsing comes before store, so bad data leaves both the file and memory untouched.
		var contents = td.getParser().parse(td, json);
		db.store(td, json, contents);
		return new UpdateResult(true, "%d charts from %s".formatted(contents.size(), dataUri));
	}

	private static String fetch(HttpClient http, Duration timeout, URI uri) throws IOException, InterruptedException {
		var request = HttpRequest.newBuilder(uri).timeout(timeout).GET().build();
		var response = http.send(request, HttpResponse.BodyHandlers.ofString());
		// Only 200 counts as success, after the client has followed any redirects.
		if (response.statusCode() != 200) {
			throw new IOException("HTTP %d: %s".formatted(response.statusCode(), uri));
		}
		var body = response.body();
		// Drops a leading byte order mark, so the "{" check and the JSON parser see the text
		// itself.
		return body.startsWith("\uFEFF") ? body.substring(1) : body;
	}

	private static String bmstableMeta(String html) throws IOException {
		var tags = META_TAG.matcher(html);
		while (tags.find()) {
			var attrs = new LinkedHashMap<String, String>();
			var m = ATTRIBUTE.matcher(tags.group());
			while (m.find()) {
				var value = Objects.nonNull(m.group(2)) ? m.group(2) : Objects.nonNull(m.group(3)) ? m.group(3) : m.group(4);
				// Attribute names are lowercased, and a repeated name keeps its last value.
				attrs.put(m.group(1).toLowerCase(), value);
			}
			// The first tag whose name is "bmstable" in any case and that has a content attribute
			// wins. Its raw value is returned for the caller to resolve.
			if ("bmstable".equalsIgnoreCase(attrs.get("name")) && attrs.containsKey("content")) {
				return attrs.get("content");
			}
		}
		throw new IOException("No bmstable meta tag in the table page");
	}
}
