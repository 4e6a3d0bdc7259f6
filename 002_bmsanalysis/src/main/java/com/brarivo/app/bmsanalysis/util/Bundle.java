package com.brarivo.app.bmsanalysis.util;

import com.brarivo.lib.util.Assertion;

import java.util.Map;
import java.util.function.Function;

/**
 * 出力自由設定。ドット区切りのキーで文字列の値を持ち、読み出し時に型を変換する。
 */
public class Bundle {
    private Map<String, String> mValues;

    /**
     * インスタンスを構築する。
     * @param values キーと値の一覧
     */
    public Bundle(Map<String, String> values) {
        Assertion.assertArgNotNull(values, "values");
        // Map.copyOf rejects null keys and values, and later changes to the caller's map are not
        // seen.
        mValues = Map.copyOf(values);
    }

    /**
     * 値を変換して取得する。
     * <p>キーが無い場合は null を変換処理に渡すので、変換処理が既定値を返すこと。</p>
     * @param <T> 値の型
     * @param key キー
     * @param converter 文字列から値への変換処理
     * @return 変換した値
     */
    public <T> T getValue(String key, Function<String, T> converter) {
        // A missing key passes null to the converter. DoStatus.of, for example, turns that into
        // DO_NOT.
        return converter.apply(mValues.get(key));
    }
}
