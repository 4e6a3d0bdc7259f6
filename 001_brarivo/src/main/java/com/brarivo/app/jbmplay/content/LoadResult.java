/*
 * Enumerates load outcomes: one success and twelve failure kinds. Each constant carries a success
 * flag and a message key. SUCCESS has an empty key, and each failure has its own key. Two helpers
 * single out the user-abort and unexpected-error cases.
 */
package com.brarivo.app.jbmplay.content;

/**
 * アプリ用 BMSコンテンツロード処理の結果。
 */
public enum LoadResult {
    /** 成功 */
    SUCCESS(true, ""),

    /** 読み込み対象ファイルが存在しない */
    FAIL_NOT_FOUND (false, "data.loadresult.filenotfound"),

    /** アーカイブ内に解析可能な内容のBMSが存在しない */
    FAIL_NO_BMS_IN_ARCHIVE  (false, "data.loadresult.nobms"),

    /** アーカイブ内に複数のBMSファイルがあり解析対象を絞り込めなかった */
    FAIL_TOO_MANY_BMS  (false, "data.loadresult.toomanybms"),

    /** フォルダ内コンテンツ数が多すぎる */
    FAIL_TOO_MANY_FOLDER_CONTENT (false, "data.loadresult.toomanyfoldercontent"),

    /** アーカイブ内コンテンツ数が多すぎる */
    FAIL_TOO_MANY_ARCHIVE_CONTENT (false, "data.loadresult.toomanyarchivecontent"),

    /** 入力元データのデータ量サイズが大きすぎる */
    FAIL_TOO_LARGE(false, "data.loadresult.toolarge"),

    /** 入力元ファイルのオープンに失敗、あるいは読み出し処理でI/Oエラーが発生した */
    FAIL_IO_ERROR(false, "data.loadresult.ioerror"),

    /** サポートされない形式のコンテンツ */
    FAIL_UNSUPPORT(false, "data.loadresult.unsupport"),

    /** BMSとして解析できない */
    FAIL_NOT_BMS(false, "data.loadresult.notbms"),

    /** Solidアーカイブ */
    FAIL_SOLID_ARCHIVE(false, "data.loadresult.solidarchive"),

    /** ユーザによる処理中止 */
    FAIL_USER_ABORT(false, "data.loadresult.userabort"),

    /** 想定外のエラー発生 */
    FAIL_UNEXPECT(false, "data.loadresult.unexpect"),
    /**
     * The semicolon ends the constant list. The trailing comma before it lets a constant be
     * appended without touching the previous line.
     */
    ;

    /** 成功したことを示すフラグ (成功したときのみtrue) */
    public final boolean isSuccess;

    /** メッセージキー */
    public final String messageKey;

    /**
     * コンストラクタ。
     *
     * @param isSuccess 成否
     * @param messageKey メッセージキー
     */
    private LoadResult(boolean isSuccess, String messageKey) {
        // This is true only for SUCCESS. Every FAIL_ constant passes false.
        this.isSuccess = isSuccess;
        // This key is empty for SUCCESS, so it yields no text for success.
        this.messageKey = messageKey;
    }

    /**
     * ロード処理がユーザ操作により中断されたことを示すかどうか。
     *
     * @return 中断による終了であればtrue
     */
    public boolean isAbortedByUser() {
        // An identity comparison is enough, because each enum constant exists once.
        return this == FAIL_USER_ABORT;
    }

    /**
     * ロード処理が想定外のエラーで失敗したことを示すかどうか。
     *
     * @return 想定外のエラーで終了したならtrue
     */
    public boolean isUnexpected() {
        // Like isAbortedByUser, this matches exactly one constant. Every other failure returns
        // false.
        return this == FAIL_UNEXPECT;
    }
}
