package com.brarivo.lib.bms;

/**
 * BMSの読み込み中に見つかった1件のエラー情報を表します。
 * <p>例外ではなく値として扱われ、ユーザーに表示する文言をそのまま保持します。</p>
 */
public class BmsError {
    /** エラーメッセージ */
    private final String mMessage;

    /**
     * エラー情報を生成します。
     * @param message エラーメッセージ (表示用にそのまま使われる)
     */
    public BmsError(String message) {
        mMessage = message;
    }

    /**
     * エラーメッセージをそのまま返します。
     * @return エラーメッセージ
     */
    @Override
    public String toString() {
        // The message is returned unchanged, including null if null was given.
        return mMessage;
    }
}
