package com.brarivo.app.bmsanalysis.toolkit.title;

import com.brarivo.lib.util.Assertion;

import java.util.Map;
import java.util.Objects;

/**
 * #TITLE と #SUBTITLE を、曲名とそれ以外 (譜面の種類など) に分け直す。
 *
 * <p>規則: 前後の空白を除いた #TITLE が括弧のグループで終わり、その前に曲名が残る場合、
 * そのグループ (例 "Song [ANOTHER]" の "[ANOTHER]") をサブタイトルの先頭に移す。
 * 括弧は [] () 【】 （） ［］ と、両端を同じ記号で囲む -...- ~...~ ～...～。
 * グループの前の空白は除き、元の #SUBTITLE は空白1つを挟んで後ろに続ける。
 * グループが無い場合はどちらも前後の空白を除いただけのものになる。</p>
 */
public class TitleSplitter {
    /** 閉じ括弧と、対になる開き括弧 */
    private static final Map<Character, Character> BRACKETS = Map.of(
            ']', '[', ')', '(', '】', '【', '）', '（', '］', '［',
            '-', '-', '~', '~', '～', '～');

    private String mTitle;
    private String mSubTitle;

    /**
     * タイトルを分ける。
     * @param title #TITLE の値
     * @param subTitle #SUBTITLE の値
     */
    public TitleSplitter(String title, String subTitle) {
        Assertion.assertArgNotNull(title, "title");
        Assertion.assertArgNotNull(subTitle, "subTitle");
        var t = title.strip();
        var s = subTitle.strip();
        // An empty title has no last character, so head stays null and nothing is moved.
        var head = t.isEmpty() ? null : BRACKETS.get(t.charAt(t.length() - 1));
        // The search starts before the last character so that a symmetric mark such as "-" does
        // not match the closing mark itself. For example, "Song -x-" gives pos 5.
        var pos = Objects.isNull(head) ? -1 : t.lastIndexOf(head, t.length() - 2);
        // A title that is only a group, such as "[A]", gives pos 0 and stays whole, so the song
        // name is never left empty.
        if ((pos > 0) && !t.substring(0, pos).isBlank()) {
            var group = t.substring(pos);
            s = s.isEmpty() ? group : String.format("%s %s", group, s);
            // Strips the spaces between the name and the group. For example, "Song  [A]" with
            // subtitle "B" becomes "Song" and "[A] B".
            t = t.substring(0, pos).stripTrailing();
        }
        mTitle = t;
        mSubTitle = s;
    }

    /**
     * 曲名を取得する。
     * @return 曲名
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * 曲名以外の部分を取得する。
     * @return サブタイトル
     */
    public String getSubTitle() {
        return mSubTitle;
    }
}
