package com.brarivo.lib.bms;

import java.util.Locale;

/**
 * メタ情報(ヘッダ)の定義です。不変で、同一性で比較されます。
 */
public final class BmsMeta {
    /** 名前 ('#'付きの小文字) */
    private final String mName;
    /** 構成単位 */
    private final BmsUnit mUnit;
    /** データ型 */
    private final BmsType mType;
    /** 未定義時の値 */
    private final Object mDefaultValue;
    /** 数値の最小値 */
    private final double mMin;
    /** 数値の最大値 */
    private final double mMax;

    /**
     * 範囲の制約が無いメタ情報を定義します。
     * @param name 名前 ('#'付き、大文字小文字を区別しない)
     * @param unit 構成単位
     * @param type データ型
     * @param defaultValue 未定義時の値
     */
    public BmsMeta(String name, BmsUnit unit, BmsType type, Object defaultValue) {
        // Infinite bounds let every finite number pass the range check.
        this(name, unit, type, defaultValue, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    /**
     * 数値の範囲を持つメタ情報を定義します。
     * @param name 名前 ('#'付き、大文字小文字を区別しない)
     * @param unit 構成単位
     * @param type データ型
     * @param defaultValue 未定義時の値
     * @param min 最小値 (範囲外は仕様違反)
     * @param max 最大値 (範囲外は仕様違反)
     */
    public BmsMeta(String name, BmsUnit unit, BmsType type, Object defaultValue, double min, double max) {
        // Lowercased with Locale.ROOT so the result does not depend on the default locale; the
        // spec and loader look names up in this form.
        mName = name.toLowerCase(Locale.ROOT);
        mUnit = unit;
        mType = type;
        mDefaultValue = defaultValue;
        mMin = min;
        mMax = max;
    }

    /**
     * 名前を取得します。
     * @return '#'付きの小文字の名前
     */
    public String getName() {
        return mName;
    }

    /**
     * 構成単位を取得します。
     * @return 構成単位
     */
    public BmsUnit getUnit() {
        return mUnit;
    }

    /**
     * データ型を取得します。
     * @return データ型
     */
    public BmsType getType() {
        return mType;
    }

    /**
     * 未定義時の値を取得します。
     * @return 未定義時の値
     */
    public Object getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * 最小値を取得します。
     * @return 最小値
     */
    public double getMin() {
        return mMin;
    }

    /**
     * 最大値を取得します。
     * @return 最大値
     */
    public double getMax() {
        return mMax;
    }

    @Override
    public String toString() {
        // Returns the lowercased name, which may differ from the case given to the constructor.
        return mName;
    }
}
