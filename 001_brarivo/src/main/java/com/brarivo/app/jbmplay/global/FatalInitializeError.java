/*
 * An unchecked Error that carries the cause of a fatal initialization failure.
 */
package com.brarivo.app.jbmplay.global;

/**
 * 初期化の致命的エラー
 *
 */
public class FatalInitializeError extends Error {
    public FatalInitializeError(Throwable cause) {
        super(cause);
    }
}
