package com.brarivo.app.bmsanalysis.data.web;

/**
 * Web出力の「する/しない」設定値。
 */
public enum DoStatus {
    /** する */
    DO,
    /** しない */
    DO_NOT;

    /**
     * 設定値の文字列から値を得る。
     * <p>定数名 (大文字小文字を区別しない) に一致すればその値、null や未知の文字列は {@link #DO_NOT}。</p>
     * @param value 設定値の文字列 (null 可)
     * @return 設定値
     */
    public static DoStatus of(String value) {
        // Calling equalsIgnoreCase on the constant name means a null value does not throw and
        // yields DO_NOT.
        return DO.name().equalsIgnoreCase(value) ? DO : DO_NOT;
    }
}
