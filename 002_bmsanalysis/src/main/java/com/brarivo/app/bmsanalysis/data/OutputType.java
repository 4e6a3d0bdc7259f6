package com.brarivo.app.bmsanalysis.data;

/**
 * 解析結果の出力形式。
 */
public enum OutputType {
    /** 解析結果の出力。グラフソースを常に生成する。 */
    ANALYSIS,
    /** Web向けの出力。グラフソースは出力自由設定 "data.outset.ext.web.detailoutgraph" が DO の時だけ生成する。 */
    WEB,
}
