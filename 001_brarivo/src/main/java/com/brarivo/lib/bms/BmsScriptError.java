package com.brarivo.lib.bms;

/**
 * BMSスクリプトの1行に対するエラー情報です。
 * <p>表示文字列は "Line 行番号: 内容: 行テキスト" の形式になります。</p>
 */
public class BmsScriptError extends BmsError {
    /**
     * スクリプトエラーを生成します。
     * @param lineNumber 行番号 (1から開始)
     * @param line 行テキスト
     * @param message エラー内容
     */
    public BmsScriptError(int lineNumber, String line, String message) {
        super("Line %d: %s: %s".formatted(lineNumber, message, line));
    }
}
