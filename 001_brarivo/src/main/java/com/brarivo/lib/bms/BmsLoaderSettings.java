package com.brarivo.lib.bms;

/**
 * BMSローダーの設定を参照するためのインターフェイスです。
 */
public interface BmsLoaderSettings {
    /**
     * BMS仕様を取得します。
     * @return BMS仕様
     */
    BmsSpec getSpec();

    /**
     * 構文エラーを報告するかを取得します。
     * @return 構文エラーを報告する場合true
     */
    boolean isSyntaxErrorEnable();

    /**
     * 仕様違反の値を黙って修正するかを取得します。
     * @return 修正する場合true、エラーとして報告する場合false
     */
    boolean isFixSpecViolation();

    /**
     * 同じメタ情報・チャンネルの再定義を許可するかを取得します。
     * @return 許可する場合true (後の定義が優先)
     */
    boolean isAllowRedefine();

    /**
     * 未知のメタ情報を黙って無視するかを取得します。
     * @return 無視する場合true
     */
    boolean isIgnoreUnknownMeta();

    /**
     * 未知のチャンネルを黙って無視するかを取得します。
     * @return 無視する場合true
     */
    boolean isIgnoreUnknownChannel();

    /**
     * 不正なデータを黙って無視するかを取得します。
     * @return 無視する場合true
     */
    boolean isIgnoreWrongData();

    /**
     * タイムライン(チャンネル行)の読み込みを省略するかを取得します。
     * @return 省略する場合true
     */
    boolean isSkipReadTimeline();
}
