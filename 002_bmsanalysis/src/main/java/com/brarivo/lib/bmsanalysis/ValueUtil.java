package com.brarivo.lib.bmsanalysis;

import com.brarivo.lib.bldt.ContentDescription;
import com.brarivo.lib.bldt.Presets;

/**
 * 解析結果の値の編集機能。
 */
public class ValueUtil {
    private ValueUtil() {
    }

    /**
     * 難易度表のレベル表記を作る。
     * @param preset 難易度表
     * @param cd 難易度表に載っている譜面
     * @return 記号とレベル (例 "★12")
     */
    public static String makeLdtLevel(Presets preset, ContentDescription cd) {
        var psDesc = preset.getTableDescription().getPlayStyleDescription(cd.getPlayStyle());
        // Symbol and label are joined with nothing between, so symbol ★ and label 12 give ★12.
        return psDesc.getSymbol() + psDesc.getLabels().get(cd.getLevelIndex());
    }
}
