package com.brarivo.app.jbmplay.util;

import com.brarivo.lib.logger.Log;
import com.brarivo.lib.logger.LogLevel;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * 簡易アクションログ出力ユーティリティ（JSON 形式）.
 *
 * out が呼び出されると INFO ログ出力を行う。
 * プレーンテキストではなく JSON 形式で出力する。
 * JSON の仕様に従うが、ペアは例外的にキー値の順番である。
 *
 */
public class InfoLog
{
    /**
     * 呼び出し。
     * @param action アクション名
     * @param values アクション名を除く key1, val1, key2, val2, ... である。
     *        キーは Object から toString() するが基本 String である。
     */
    public static void out(String action, Object ... values)
    {
        outMain(action, Arrays.asList(values));
    }
    /**
     * 呼出し。
     * 仕様は varargs 版と同じで List を直接与える版。
     * @param action アクション名
     * @param values アクション名を除く key1, val1, key2, val2, ... である。
     *        キーは Object から toString() するが基本 String である。
     */
    public static void out(String action, List<Object> values)
    {
        outMain(action, values);
    }

    /**
     * 本処理。
     * @param action アクション名
     * @param values アクション名を除く key1, val1, key2, val2, ... である。
     *        キーは Object から toString() するが基本 String である。
     */
    private static void outMain(String action, List<Object> values)
    {
        var sb = new StringBuilder();
        var n = values.size();

        objStart(sb);
        // 最初は action
        key(sb, "action");
        strValue(sb, action);

        // The loop step is value(), which writes the value at i + 1 and returns the index of the
        // next key, so keys and values alternate. For ("a", 1, "b", "{", "c", 2, "}") the indexes
        // visited are 0 and 2, giving {"action":"x","a":1,"b":{"c":2}}.
        for (int i = 0; i < n; i = value(sb, values, i + 1)) {
            // action の後なので常にカンマが必要
            comma(sb, true);
            // A key is written before its value is read, so an odd-length list ends in a get()
            // past the end and throws IndexOutOfBoundsException.
            var key = values.get(i + STEP_KEY);
            key(sb, key);
        }
        objEnd(sb);

        // The string is passed as an INFO message along with the extra argument 1.
        Log.out(LogLevel.INFO, 1, sb.toString());
    }

    /**
     * カンマ出力。
     *
     * @param sb 文字列ビルダ
     * @param needComma カンマ必要有無
     */
    private static void comma(StringBuilder sb, boolean needComma)
    {
        if (needComma) {
            sb.append(',');
        }
    }

    /**
     * キー出力。
     *
     * @param sb 文字列ビルダ
     * @param key キー
     */
    private static void key(StringBuilder sb, Object key)
    {
        sb.append('"').append(strEscape(key.toString())).append("\":");
    }

    /**
     * オブジェクト開始出力。
     *
     * @param sb 文字列ビルダ
     */
    private static void objStart(StringBuilder sb)
    {
        sb.append('{');
    }

    /**
     * オブジェクト終了出力。
     *
     * @param sb 文字列ビルダ
     */
    private static void objEnd(StringBuilder sb)
    {
        sb.append('}');
    }

    /**
     * オブジェクト出力。
     *
     * @param sb 文字列ビルダ
     * @param values リスト（メイン）
     * @param cur 先頭位置（開始特殊文字列）
     * @return 次の位置
     */
    private static int obj(StringBuilder sb, List<Object> values, int cur)
    {
        // cur points at the "{" marker, which is consumed here and not written as a value.
        ++cur;  // skip "{"

        var n = values.size();
        var first = true;

        objStart(sb);
        while (cur < n) {
            var key = values.get(cur + STEP_KEY);
            // A key equal to "}" closes this nested object and is consumed. If the list ends with
            // no "}", the loop stops at the end of the list and the object is still closed.
            if (key.equals("}")) {
                ++cur;
                break;
            }
            // The first pair inside a nested object has no leading comma, which keeps the output
            // valid JSON.
            comma(sb, !first);
            key(sb, key);
            cur = value(sb, values, cur + STEP_VAL);
            first = false;
        }
        objEnd(sb);

        return cur;
    }

    /**
     * 値出力。
     *
     * @param sb 文字列ビルダ
     * @param values リスト（メイン）
     * @param cur キーに対する値の位置
     * @return 次の位置（キーの位置）
     */
    private static int value(StringBuilder sb, List<Object> values, int cur)
    {
        var value = values.get(cur);

        if (Objects.isNull(value)) {
            sb.append(NULL);
            return cur + 1;
        }
        if (value instanceof CharSequence csq) {
            // Only a CharSequence equal to "{" opens a nested object. A StringBuilder holding "{"
            // does not match, because equals is not content-based there, so it is written as a
            // plain string.
            if (csq.equals("{")) {
                // ネストした Object
                return obj(sb, values, cur);
            }
            strValue(sb, csq);
            return cur + 1;
        }
        if (value instanceof Number n) {
            if (n instanceof Integer ||
                n instanceof Long ||
                n instanceof Byte ||
                n instanceof Short)
            {
                // Integer, Long, Byte and Short are widened to long and written without a
                // fraction. Other Number types go through the fixed-point branch.
                sb.append(n.longValue());
            } else {
                // All other numbers get three decimals, so 1.23456 becomes "1.235". The formatting
                // follows the default locale, which can produce a comma as the decimal separator.
                sb.append("%.3f".formatted(n.doubleValue()));  // 固定小数点とする
            }
            return cur + 1;
        }
        if (value instanceof Boolean b) {
            sb.append(b ? "true" : "false");
            return cur + 1;
        }
        if (value instanceof Optional<?> opt) {
            // A string in the Optional is written quoted and escaped; other contents go through toString().
            if (opt.isPresent() && opt.get() instanceof CharSequence str) {
                strValue(sb, str);
                return cur + 1;
            }
            sb.append(opt.isEmpty() ? "null" : opt.get().toString());
            return cur + 1;
        }
        strValue(sb, value.toString());
        return cur + 1;
    }

    /**
     * 文字列出力。
     *
     * @param sb 文字列ビルダ
     * @param s 文字列
     */
    private static void strValue(StringBuilder sb, CharSequence s)
    {
        sb.append('"').append(strEscape(s.toString())).append('"');
    }

    /**
     * 文字列エスケープ。
     *
     * @param str 文字列
     * @return エスケープした文字列
     */
    public static String strEscape(String str)
    {
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (var i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            Object add = switch (c) {
                case '\b' -> "\\b";
                case '\t' -> "\\t";
                case '\n' -> "\\n";
                case '\f' -> "\\f";
                case '\r' -> "\\r";
                case '\"' -> "\\\"";
                case '\\' -> "\\\\";
                default -> {
                    if (c <= 0x1F) {
                        yield "\\u%04x".formatted((int)c);
                    } else {
                        yield c;
                    }
                }
            };
            sb.append(add);
        }
        return sb.toString();
    }

    /** NULL。 */
    private static final String NULL = "null";
    /** KEY ステップ。 */
    private static final int STEP_KEY = 0;
    /** VAL ステップ。 */
    private static final int STEP_VAL = 1;
}
