package com.brarivo.lib.bms;

import com.brarivo.lib.util.Assertion;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * BMSライブラリ全体の設定を保持します。
 */
public final class BmsLibrary {
    /** 既定の文字セット (読み込み時に先頭から順に試す) */
    private static volatile List<Charset> sDefaultCharsets = List.of(StandardCharsets.UTF_8, Charset.forName("MS932"));

    private BmsLibrary() {
    }

    /**
     * BMSのテキストを解読する既定の文字セットを、試す順に設定します。
     * @param charsets 文字セット (1つ以上)
     * @throws IllegalArgumentException 文字セットが無い
     * @throws NullPointerException 文字セットにnullがある
     */
    public static void setDefaultCharsets(Charset... charsets) {
        // A null array throws NullPointerException when its length is read.
        Assertion.assertArg(charsets.length > 0, "charsets: empty");
        // List.of copies the array, so later changes to it have no effect, and a null element
        // throws.
        sDefaultCharsets = List.of(charsets);
    }

    /**
     * BMSのテキストを解読する既定の文字セットを取得します。
     * @return 文字セットのリスト (試す順)
     */
    public static List<Charset> getDefaultCharsets() {
        return sDefaultCharsets;
    }
}
