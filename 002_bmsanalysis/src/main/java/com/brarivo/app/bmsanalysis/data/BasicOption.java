/*
 * Holds the settings that decide what BmAnalyzer must collect: an output type and a fixed copy of
 * the related columns. isStatisticsNecessary reduces the columns to a single yes or no for
 * computing chart ratings.
 */
package com.brarivo.app.bmsanalysis.data;

import com.brarivo.lib.util.Assertion;

import java.util.Collection;
import java.util.List;

/**
 * BMS解析設定。出力形式と、出力に関係する項目を持つ。
 */
public class BasicOption {
    private OutputType mOutputType;
    private List<OutputColumn> mRelatedColumns;

    /**
     * インスタンスを構築する。
     * @param outputType 出力形式
     * @param relatedColumns 出力に関係する項目
     */
    public BasicOption(OutputType outputType, Collection<OutputColumn> relatedColumns) {
        Assertion.assertArgNotNull(outputType, "outputType");
        Assertion.assertArgNotNull(relatedColumns, "relatedColumns");
        mOutputType = outputType;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's collection
        // have no effect here; it also rejects null elements.
        mRelatedColumns = List.copyOf(relatedColumns);
    }

    /**
     * 出力形式を取得する。
     * @return 出力形式
     */
    public OutputType getOutputType() {
        return mOutputType;
    }

    /**
     * 出力に関係する項目を取得する。
     * @return 出力に関係する項目
     */
    public Collection<OutputColumn> getRelatedColumns() {
        return mRelatedColumns;
    }

    /**
     * 統計情報の計算が必要かを取得する。
     * @return 関係する項目のいずれかが譜面傾向の計算を要する場合 true
     */
    public boolean isStatisticsNecessary() {
        // For example, {MD5, POWER} gives true, while {MD5, SHA1} or an empty list gives false.
        return mRelatedColumns.stream().anyMatch(c -> c.isComputeComplex() || c.isComputePower() ||
                c.isComputeRhythm() || c.isComputeScratch() || c.isComputeHolding() || c.isComputeGimmick());
    }
}
