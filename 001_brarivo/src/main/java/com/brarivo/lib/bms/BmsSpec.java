/*
 * Indexes a fixed set of meta definitions and channels for lookup while loading. The constructor
 * sorts the metas by name, puts INDEXED ones in a map of their own apart from single and multiple
 * ones, rejects duplicate names or channel numbers, and requires the initial BPM meta to be one of
 * the given non-indexed metas. After construction the maps are only read.
 */
package com.brarivo.lib.bms;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ローダーが理解するメタ情報とチャンネルの集合です。不変で、スレッド間で共有できます。
 */
public final class BmsSpec {
    /** 単体・複数値のメタ情報 (名前順) */
    private final Map<String, BmsMeta> mMetas = new LinkedHashMap<>();
    /** 索引付きのメタ情報 (名前順) */
    private final Map<String, BmsMeta> mIndexedMetas = new LinkedHashMap<>();
    /** チャンネル */
    private final Map<Integer, BmsChannel> mChannels = new LinkedHashMap<>();
    /** 初期BPMのメタ情報 */
    private final BmsMeta mInitialBpm;

    /**
     * BMS仕様を生成します。
     * @param metas メタ情報 (制御構文を含む)
     * @param channels チャンネル
     * @param initialBpm 初期BPMのメタ情報 (metasに含まれる単体のFLOAT)
     * @throws BmsException 名前・番号の重複、または初期BPMが含まれない
     */
    public BmsSpec(List<BmsMeta> metas, List<BmsChannel> channels, BmsMeta initialBpm) {
        // Sorting before insertion makes each LinkedHashMap iterate in name order; a non-null
        // result from putIfAbsent means a second meta with the same lowercase name in the same
        // map, such as two #title entries.
        metas.stream().sorted((a, b) -> a.getName().compareTo(b.getName())).forEach(m -> {
            var map = (m.getUnit() == BmsUnit.INDEXED) ? mIndexedMetas : mMetas;
            if (map.putIfAbsent(m.getName(), m) != null) {
                throw new BmsException("Duplicate meta: " + m.getName());
            }
        });
        for (var c : channels) {
            if (mChannels.putIfAbsent(c.getNumber(), c) != null) {
                throw new BmsException("Duplicate channel: " + BmsInt.to36s(c.getNumber()));
            }
        }
        // This is an identity check: the initial BPM must be the very instance registered under
        // its name, so an equal-named copy or an INDEXED meta fails.
        if (mMetas.get(initialBpm.getName()) != initialBpm) {
            throw new BmsException("Initial BPM is not in metas: " + initialBpm.getName());
        }
        mInitialBpm = initialBpm;
    }

    /**
     * 単体・複数値のメタ情報を名前で取得します。
     * @param name '#'付きの小文字の名前
     * @return メタ情報、無い場合null
     */
    public BmsMeta getMeta(String name) {
        // Keys are the stored lowercase names, so callers must lowercase first; indexed metas are
        // never found here.
        return mMetas.get(name);
    }

    /**
     * 索引付きのメタ情報を名前で取得します。
     * @param name '#'付きの小文字の名前 (インデックスを除く)
     * @return メタ情報、無い場合null
     */
    public BmsMeta getIndexedMeta(String name) {
        return mIndexedMetas.get(name);
    }

    /**
     * チャンネルを取得します。
     * @param number チャンネル番号
     * @return チャンネル、無い場合null
     */
    public BmsChannel getChannel(int number) {
        return mChannels.get(number);
    }

    /**
     * 全メタ情報を名前順(単体・複数値、索引付きの順)で取得します。
     * @return メタ情報のリスト
     */
    public List<BmsMeta> getMetas() {
        // A new list is built on each call: single and multiple metas first, then indexed ones,
        // each group in name order.
        var all = new java.util.ArrayList<BmsMeta>(mMetas.values());
        all.addAll(mIndexedMetas.values());
        return Collections.unmodifiableList(all);
    }

    /**
     * 初期BPMのメタ情報を取得します。
     * @return 初期BPMのメタ情報
     */
    public BmsMeta getInitialBpmMeta() {
        return mInitialBpm;
    }
}
