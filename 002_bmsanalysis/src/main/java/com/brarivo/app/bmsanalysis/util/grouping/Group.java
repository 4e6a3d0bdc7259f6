package com.brarivo.app.bmsanalysis.util.grouping;

import java.util.List;

/**
 * {@link Grouper} が作った1つのグループ。
 * @param <E> 要素の型
 * @param <T> タグの型
 */
public class Group<E, T> {
    private List<E> mList;
    private T mTag;

    /**
     * Package-private so only Grouper builds groups. The list is stored as passed, and Grouper
     * passes an unmodifiable copy.
     */
    Group(List<E> list, T tag) {
        mList = list;
        mTag = tag;
    }

    /**
     * グループの要素を取得する。
     * @return 要素 (入れた順、変更不可)
     */
    public List<E> getList() {
        return mList;
    }

    /**
     * グループのタグを取得する。
     * @return タグ
     */
    public T getTag() {
        return mTag;
    }
}
