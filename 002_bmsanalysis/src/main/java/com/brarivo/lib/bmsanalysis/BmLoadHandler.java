/*
 * Collects every parse error of one load as a string and records whether any #IF meta was seen.
 * startLoad resets both, so one handler can serve several loads in turn. testMeta and parseError
 * fill them while the load runs, and the two getters read them afterwards.
 */
package com.brarivo.lib.bmsanalysis;

import com.brarivo.lib.bms.BmsLoaderSettings;
import com.brarivo.lib.bms.BmsMeta;
import com.brarivo.lib.bms.BmsScriptError;
import com.brarivo.lib.bms.bemusic.BeMusicLoadHandler;
import com.brarivo.lib.bms.bemusic.BeMusicMeta;
import com.brarivo.lib.bms.parse.BmsTestResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析用のBMSコンテンツロードハンドラ。
 * <p>エラーがあっても最後まで読み込み、全てのエラーを文字列で集める。#IF があれば制御フローありとする。</p>
 */
public class BmLoadHandler extends BeMusicLoadHandler {
    /** エラー一覧 (解析結果が独自のエラーを追加するので変更可能) */
    private List<String> mErrors = new ArrayList<>();
    /** 制御フロー有無 */
    private boolean mControlFlowDetected = false;

    @Override
    public void startLoad(BmsLoaderSettings settings) {
        // A new list is made instead of clearing the old one, so a list that getErrors handed out
        // after an earlier load keeps its contents.
        mErrors = new ArrayList<>();
        mControlFlowDetected = false;
    }

    @Override
    public BmsTestResult testMeta(BmsMeta meta, int index, Object value) {
        // #IF発見時は制御フロー検出フラグを立てる
        mControlFlowDetected |= BeMusicMeta.IF.equals(meta);
        return super.testMeta(meta, index, value);
    }

    @Override
    public boolean parseError(BmsScriptError error) {
        // 全てのエラーを集めるため常に続行する
        mErrors.add(error.toString());
        return true;
    }

    /**
     * 読み込み中のエラーを取得する。
     * @return エラーの文字列の一覧 (変更可能)
     */
    public List<String> getErrors() {
        return mErrors;
    }

    /**
     * 制御フロー (#IF) があったかを取得する。
     * @return #IF があった場合 true
     */
    public boolean isControlFlowDetected() {
        return mControlFlowDetected;
    }
}
