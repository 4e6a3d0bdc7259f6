/*
 * Process exit codes: OK is zero and every other constant is negative and counts as an error, so
 * exitIfError ends the JVM only on failures.
 */
package com.brarivo.app.jbmplay.entrypoint;

/**
 * アプリ起動後行った処理後の戻り値を定義する列挙型。
 */
public enum ExitCode {
    // 正常終了時
    OK(0),

    // -1からエラーの原因に応じて値を変える。
    FAILED_CREATE_APP_DIR(-1),
    FAILED_INIT_LOGGER(-2),
    FAILED_REQUEST(-3),

    // アプリのバグに因るもの。
    BUG(-9)
    ;

    public final int value;

    private ExitCode(int value) {
        this.value = value;
    }

    public boolean isError() {
        return this != OK;
    }

    public void exit() {
        System.exit(value);
    }

    public void exitIfError() {
        if (isError()) {
            exit();
        }
    }
}
