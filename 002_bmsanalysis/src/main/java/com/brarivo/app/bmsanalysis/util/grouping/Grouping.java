package com.brarivo.app.bmsanalysis.util.grouping;

import java.util.List;

/**
 * {@link Grouper} のグループ分けの規則。
 * @param <E> 要素の型
 * @param <T> グループのタグの型
 */
public interface Grouping<E, T> {
    /**
     * 要素のグループのキーを得る。キーの等しい要素が同じグループになる。
     * @param element 要素
     * @return キー
     */
    String getKey(E element);

    /**
     * グループのタグを作る。
     * @param groupId グループID (1から、グループが最初に現れた順)
     * @param members グループの要素 (入れた順)
     * @return タグ
     */
    T createTag(int groupId, List<E> members);
}
