package com.brarivo.lib.bms;

/**
 * チャンネル(#mmmcc)の定義です。不変です。
 */
public final class BmsChannel {
    /** チャンネル番号 (36進数2文字の値) */
    private final int mNumber;
    /** データ型 (ARRAY, ARRAY16, FLOAT) */
    private final BmsType mType;
    /** 値が参照する索引付きメタ情報 (無い場合null) */
    private final BmsMeta mRef;
    /** 同じ小節に複数行を重ねられるか */
    private final boolean mMultiple;
    /** BPM変更のチャンネルか */
    private final boolean mBpm;
    /** FLOAT値の最小値 */
    private final double mMin;
    /** FLOAT値の最大値 */
    private final double mMax;

    /**
     * チャンネルを定義します。
     * @param number チャンネル番号 (36進数2文字の値)
     * @param type データ型 (ARRAY, ARRAY16, FLOAT)
     * @param ref 配列の値が参照する索引付きメタ情報、無い場合null
     * @param multiple 同じ小節に複数行を重ねられる場合true
     * @param bpm BPM変更のチャンネルの場合true (値は参照先、または値そのもの)
     * @param min FLOAT値の最小値
     * @param max FLOAT値の最大値
     */
    public BmsChannel(int number, BmsType type, BmsMeta ref, boolean multiple, boolean bpm, double min, double max) {
        // Nothing is checked here. min and max only matter for the FLOAT type.
        mNumber = number;
        mType = type;
        mRef = ref;
        mMultiple = multiple;
        // If bpm is true and ref is null, the note value itself is the BPM. With a ref, the value
        // is an index into that indexed meta.
        mBpm = bpm;
        mMin = min;
        mMax = max;
    }

    /**
     * チャンネル番号を取得します。
     * @return チャンネル番号
     */
    public int getNumber() {
        return mNumber;
    }

    /**
     * データ型を取得します。
     * @return データ型
     */
    public BmsType getType() {
        return mType;
    }

    /**
     * 参照先の索引付きメタ情報を取得します。
     * @return 参照先、無い場合null
     */
    public BmsMeta getRef() {
        // A non-null ref means array values are indexes into this meta, not literal values.
        return mRef;
    }

    /**
     * 同じ小節に複数行を重ねられるかを取得します。
     * @return 重ねられる場合true
     */
    public boolean isMultiple() {
        return mMultiple;
    }

    /**
     * BPM変更のチャンネルかを取得します。
     * @return BPM変更のチャンネルの場合true
     */
    public boolean isBpm() {
        // Channels marked as BPM are the ones resolveBpm reads when building the minimum and
        // maximum BPM.
        return mBpm;
    }

    /**
     * FLOAT値の最小値を取得します。
     * @return 最小値
     */
    public double getMin() {
        return mMin;
    }

    /**
     * FLOAT値の最大値を取得します。
     * @return 最大値
     */
    public double getMax() {
        return mMax;
    }
}
