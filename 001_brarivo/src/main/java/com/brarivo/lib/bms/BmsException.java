package com.brarivo.lib.bms;

/**
 * BMSライブラリの誤った使い方、または内部の不具合を表す例外です。
 * <p>中断された読み込みや解読できないデータは{@link java.io.IOException}で通知されます。</p>
 */
public class BmsException extends RuntimeException {
    /**
     * The serial version is fixed because RuntimeException is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 例外を生成します。
     * @param message メッセージ
     */
    public BmsException(String message) {
        super(message);
    }
}
