package com.brarivo.lib.bms.parse;

/**
 * ロードハンドラによる検査の結果です。
 */
public enum BmsTestResult {
    /** 受け入れて続行する */
    OK,
    /** 拒否する (メタ情報はエラーとして報告して捨て、コンテンツは読み込みを中断する) */
    FAIL,
}
