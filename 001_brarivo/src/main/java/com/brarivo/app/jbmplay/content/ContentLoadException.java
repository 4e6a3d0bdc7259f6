package com.brarivo.app.jbmplay.content;

/**
 * BMSコンテンツのロード処理でエラーが発生したとき スローされる例外クラス。
 * <p>ロード処理の中で {@link LoadResult} が <code>FAIL_XXXXX</code> である結果が発生したときスローされる。</p>
 */
@SuppressWarnings("serial")
public class ContentLoadException extends Exception {
    /** ロード結果 */
    public final LoadResult result;

    /**
     * Constructor.
     *
     * @param result ロード結果
     * @param cause 原因
     */
    public ContentLoadException(LoadResult result, Throwable cause) {
        // The cause is passed through unchanged; result says which FAIL_ value ended the load.
        super(cause);
        this.result = result;
    }
}
