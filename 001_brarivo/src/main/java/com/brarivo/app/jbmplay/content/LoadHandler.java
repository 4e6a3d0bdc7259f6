/*
 * A load handler that turns on control-flow handling, can pin the random value, and collects every
 * parse error into a list instead of acting on it. It also notes whether an #IF meta was seen. The
 * order of calls matters. startLoad must run first, because errors starts as an immutable empty
 * list that cannot take additions. testContent then wraps the list as unmodifiable and always
 * answers OK. startLoad does not reset detectControlFlow, so once the flag is set it stays true if
 * the handler is reused.
 */
package com.brarivo.app.jbmplay.content;

import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.bms.BmsError;
import com.brarivo.lib.bms.BmsLoaderSettings;
import com.brarivo.lib.bms.BmsMeta;
import com.brarivo.lib.bms.BmsScriptError;
import com.brarivo.lib.bms.bemusic.BeMusicLoadHandler;
import com.brarivo.lib.bms.bemusic.BeMusicMeta;
import com.brarivo.lib.bms.parse.BmsTestResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * アプリ用 BMSコンテンツロードハンドラ。
 */
public class LoadHandler extends BeMusicLoadHandler {
    /** エラー一覧 */
    public List<BmsError> errors = Collections.emptyList();

    /** 制御フロー有無 */
    public boolean detectControlFlow = false;

    /**
     * コンストラクタ。
     */
    public LoadHandler() {
        // null means no fixed random value is passed to the base class.
        this(null);
    }

    /**
     * コンストラクタ。
     *
     * @param forceRandomValue 乱数値固定値
     */
    public LoadHandler(Long forceRandomValue) {
        // Control flow is enabled on every instance, so the #IF check in testMeta has content to
        // see.
        setEnableControlFlow(true);
        setForceRandomValue(forceRandomValue);
    }

    /**
     * @see com.brarivo.lib.bms.bemusic.BeMusicLoadHandler#startLoad(com.brarivo.lib.bms.BmsLoaderSettings)
     */
    @Override
    public void startLoad(BmsLoaderSettings spec) {

        // エラー情報リストを初期化
        this.errors = new ArrayList<>();
    }

    /**
     * @see com.brarivo.lib.bms.bemusic.BeMusicLoadHandler#testMeta(com.brarivo.lib.bms.BmsMeta, int, java.lang.Object)
     */
    @Override
    public BmsTestResult testMeta(BmsMeta meta, int index, Object value) {
        // 親クラスの処理を呼び出す
        BmsTestResult result = super.testMeta(meta, index, value);

        // #IF発見時は制御フロー検出フラグを立てる
        this.detectControlFlow |= BeMusicMeta.IF.equals(meta);

        // 親クラスの結果を返す
        return result;
    }

    /**
     * @see com.brarivo.lib.bms.BmsContentLoadHandler#parseError(com.brarivo.lib.bms.BmsScriptError)
     */
    @Override
    public boolean parseError(BmsScriptError error) {
        // エラーをリストに追加
        this.errors.add(error);
        // Each error is appended in arrival order, and every one gets the same true answer
        // regardless of its kind.
        return true;
    }

    /**
     * @see com.brarivo.lib.bms.bemusic.BeMusicLoadHandler#testContent(com.brarivo.lib.bms.BmsContent)
     */
    @Override
    public BmsTestResult testContent(BmsContent content) {
        // エラー情報リストを編集不可にする
        this.errors = Collections.unmodifiableList(this.errors);

        // 常に続行
        return BmsTestResult.OK;
    }

}
