/*
 * Resolves a requested file name to one that the given predicate reports as existing, trying
 * extensions from a list of interchangeable ones. The constructor turns the list into a
 * case-insensitive map from each extension to the others, plus an empty key for names with no
 * extension. find first retries the list and slot of the previous hit, then the exact name, then
 * each alternative for the name's own extension. findMain records every hit in mLastUsed and
 * mLastListIndex, and reset clears them.
 */
package com.brarivo.app.jbmplay.material;

import com.brarivo.lib.util.Assertion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * ファイル存在確認クラス。
 * 
 * <p>ファイル指定の拡張子の曖昧さを吸収し、互換性を持つ拡張子に置き換えて確認することで実体ファイルを確定させる。</p>
 */
public class MaterialFinder {
    /** 同名の拡張子で互換性を持つものはどれとみなすかを示した互換性一覧。 */
    private Map<String, List<String>> mInsteadMap;

    /** 存在確認実施クラス。 */
    private Predicate<String> mFinder;

    /** 前回見つかった際の互換性一覧。 */
    private List<String> mLastUsed;

    /** 前回見つかった際の互換性一覧インデックス。 */
    private int mLastListIndex;

    /**
     * インスタンスを構築する。
     * 
     * @param insteads 互換性一覧。
     * @param finder ファイル存在確認実装。
     */
    public MaterialFinder(List<String> insteads, Predicate<String> finder) {
        // 各要素について優先順位の高い並び替えを行ったリストを作成する
        Assertion.assertArgNotNull(insteads, "insteads");
        Assertion.assertArg(!insteads.isEmpty(), "Empty insteads");
        Assertion.assertArgNotNull(finder, "finder");
        var allPriorityList = new ArrayList<List<String>>();
        for (int i = 0; i < insteads.size(); i++) {
            // Example: insteads bmp, png, jpg give the lists bmp, png, jpg; png, bmp, jpg; and
            // jpg, bmp, png.
            allPriorityList.add(makePriorityList(insteads, insteads.get(i)));
        }
        // The empty key has no match to remove, so its list holds every extension; a name with no
        // dot, such as "a", tries a.bmp, a.png and a.jpg.
        allPriorityList.add(makePriorityList(insteads, ""));

        // 優先順位の高い並び替えを行ったリストのリストをMAPに格納
        mInsteadMap = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        // The first element becomes the key and the rest become the candidates. The map ignores
        // case, so BMP and bmp share one entry, and a repeated key keeps the last list put.
        allPriorityList.forEach(l -> mInsteadMap.put(l.get(0), l.subList(1, l.size())));
        mFinder = finder;
        reset();
    }

    /**
     * ファイルの実在を確認し、見つかった実ファイル名を返す。
     * 
     * <p>本メソッドは {@link #find(String, boolean) find}(fileName, true) の省略形である。</p>
     * 
     * @param fileName 確認するファイル名。
     * @return 実ファイル名。見つからなかった場合はnull。
     */
    public String find(String fileName) {
        return find(fileName, true);
    }

    /**
     * ファイルの実在を確認し、見つかった実ファイル名を返す。
     * 
     * <p>最初に前回見つかった際と同じ互換性一覧・同じインデックスの拡張子で確認する。
     * 見つからなければ、includeOriginal がtrueの場合は fileName そのもので確認する。
     * それでも見つからなければ、fileName の拡張子に対応する互換性一覧の拡張子に順次置き換えて確認する。</p>
     * 
     * @param fileName 確認するファイル名。
     * @param includeOriginal fileName そのもので確認する場合はtrue。
     * @return 実ファイル名。見つからなかった場合はnull。
     * 
     * @see #find(String)
     */
    public String find(String fileName, boolean includeOriginal) {
        Assertion.assertArgNotNull(fileName, "fileName");

        String result = (String) null;
        // The previous hit's slot is tried before the exact name: after a.bmp resolved to a.png,
        // b.bmp tries b.png first. This also happens for names whose extension belongs to another
        // list.
        if (Objects.nonNull(result = findMain(fileName, mLastUsed, mLastListIndex))) {
            // 前回と同じ互換リストの同じインデックスで発見された
            return result;
        }

        // A direct hit clears the remembered slot, so the next call does not start from an old
        // substitution.
        if (includeOriginal && mFinder.test(fileName)) {
            // 完全一致で見つかるのでこれを正とする
            reset();
            return fileName;
        }

        var posDot = fileName.lastIndexOf('.');
        // The text after the last dot is the key. An extension outside the list, such as wav with
        // an image list, gets no alternatives and the call returns null.
        var insteads = mInsteadMap.get((posDot == -1) ? "" : fileName.substring(posDot + 1));
        if (Objects.isNull(insteads)) {
            // リスト対象外拡張子
            return null;
        }

        var numInstead = insteads.size();
        // For a name with an extension, the candidates exclude that extension, so the loop tries
        // only substitutes, in priority order.
        for (int i = 0; i < numInstead; i++) {
            if (Objects.nonNull(result = findMain(fileName, insteads, i))) {
                // 拡張子置換で発見された
                return result;
            }
        }

        return null;
    }

    /**
     * 解決状態をリセットする。
     * 
     * <p>前回見つかった際の互換性一覧とインデックスを破棄する。</p>
     */
    public void reset() {
        mLastUsed = null;
        mLastListIndex = -1;
    }

    /**
     * メイン処理。
     * 
     * @param fileName 対象ファイル名。
     * @param insteads 拡張子置き換え候補一覧。
     * @param index 拡張子候補インデックス。
     * @return 見つかった場合はファイル名。見つからない場合はnull。
     */
    private String findMain(String fileName, List<String> insteads, int index) {
        if (Objects.isNull(insteads)) {
            return null;
        }

        var extInstead = insteads.get(index);
        var findStr = "";
        var posDot = fileName.lastIndexOf('.');
        // A name with no dot gets the candidate appended; if the candidate equals the current
        // extension, ignoring case, the name is used unchanged; otherwise the extension is
        // swapped.
        if (posDot == -1) {
            findStr = fileName + "." + extInstead;
        } else {
            var extActual = fileName.substring(posDot + 1);
            if (extActual.equalsIgnoreCase(extInstead)) {
                findStr = fileName;
            } else {
                findStr = "%s.%s".formatted(fileName.substring(0, posDot), extInstead);
            }
        }
        if (mFinder.test(findStr)) {
            // A hit is remembered, so the next find tries this list and slot first.
            mLastUsed = insteads;
            mLastListIndex = index;
            return findStr;
        }
        return null;
    }

    /**
     * insteadのリスト内で優先する要素を先頭に持ってきた新しいリストを生成する。
     * 
     * @param originalList 元となるリスト。
     * @param primary 優先要素。
     * @return 優先要素を先頭に持ってきた新しいリスト。
     */
    private static List<String> makePriorityList(List<String> originalList, String primary) {
        var priorityList = new ArrayList<>(originalList);
        // remove drops only the first equal element and does nothing when primary is absent, as
        // with the empty key.
        priorityList.remove(primary);
        priorityList.addFirst(primary);
        return priorityList;
    }
}
