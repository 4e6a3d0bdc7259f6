/*
 * Sorts elements into lists keyed by the Grouping and turns them into numbered Groups. put may be
 * called any number of times. fix reads everything put so far without clearing it, so a later put
 * followed by fix numbers all groups again from 1.
 */
package com.brarivo.app.bmsanalysis.util.grouping;

import com.brarivo.lib.util.Assertion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 要素を規則 ({@link Grouping}) のキーでグループに分ける。
 * @param <E> 要素の型
 * @param <T> グループのタグの型
 */
public class Grouper<E, T> {
    private Grouping<E, T> mGrouping;
    private Map<String, List<E>> mLists = new LinkedHashMap<>();

    /**
     * インスタンスを構築する。
     * @param grouping グループ分けの規則
     */
    public Grouper(Grouping<E, T> grouping) {
        Assertion.assertArgNotNull(grouping, "grouping");
        mGrouping = grouping;
    }

    /**
     * 要素を入れる。
     * @param elements 要素
     * @return このインスタンス
     */
    public Grouper<E, T> put(Collection<? extends E> elements) {
        for (var e : elements) {
            // For example, keys A, B, A for e1, e2, e3 give A=[e1, e3] and B=[e2], and fix then
            // tags A as group 1 and B as group 2.
            mLists.computeIfAbsent(mGrouping.getKey(e), k -> new ArrayList<>()).add(e);
        }
        return this;
    }

    /**
     * それまでに入れた要素でグループを確定する。
     * @return キーからグループへのマップ (グループが最初に現れた順)
     */
    public Map<String, Group<E, T>> fix() {
        var groups = new LinkedHashMap<String, Group<E, T>>();
        var groupId = 0;
        for (var entry : mLists.entrySet()) {
            var members = List.copyOf(entry.getValue());
            groups.put(entry.getKey(), new Group<>(members, mGrouping.createTag(++groupId, members)));
        }
        return groups;
    }
}
