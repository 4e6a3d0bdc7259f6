package com.brarivo.lib.bms;

import com.brarivo.lib.bms.parse.BmsTestResult;

/**
 * BMS読み込みの各段階で呼ばれるハンドラです。
 * <p>呼び出し順は {@link #startLoad} → ({@link #testMeta} / {@link #parseError})* → {@link #testContent} です。
 * 既定の動作は、すべて受け入れ、最初のエラーで読み込みを中断します。</p>
 */
public class BmsContentLoadHandler {
    /** 制御構文(#RANDOM/#IF)を処理するか */
    private boolean mEnableControlFlow = false;
    /** #RANDOM の固定値 (nullは乱数) */
    private Long mForceRandomValue = null;

    /**
     * 制御構文(#RANDOM/#IF 等)を処理するかを設定します。
     * <p>処理しない場合、#IF ブロック内の行はすべて読み飛ばされます。</p>
     * @param enable 処理する場合true
     * @return このハンドラ
     */
    public BmsContentLoadHandler setEnableControlFlow(boolean enable) {
        // This returns the handler so that setters can be chained.
        mEnableControlFlow = enable;
        return this;
    }

    /**
     * #RANDOM が生成する値を固定します。
     * @param value 固定値、nullの場合は乱数
     * @return このハンドラ
     */
    public BmsContentLoadHandler setForceRandomValue(Long value) {
        // A fixed value makes #RANDOM branches repeatable. Null leaves them random.
        mForceRandomValue = value;
        return this;
    }

    /**
     * 制御構文を処理するかを取得します。
     * @return 処理する場合true
     */
    public boolean isEnableControlFlow() {
        return mEnableControlFlow;
    }

    /**
     * #RANDOM の固定値を取得します。
     * @return 固定値、乱数の場合null
     */
    public Long getForceRandomValue() {
        return mForceRandomValue;
    }

    /**
     * 読み込み開始時に呼ばれます。
     * @param settings ローダーの設定
     */
    public void startLoad(BmsLoaderSettings settings) {
        // 既定では何もしない
    }

    /**
     * メタ情報(制御構文を含む)の値を検査します。
     * @param meta メタ情報
     * @param index インデックス (索引付きはその値、複数値は出現順、単体は0)
     * @param value 値 (型はメタ情報のデータ型による)
     * @return 検査結果
     */
    public BmsTestResult testMeta(BmsMeta meta, int index, Object value) {
        // By default every meta is accepted. Subclasses override this to reject values.
        return BmsTestResult.OK;
    }

    /**
     * 解析エラーを通知します。
     * @param error エラー情報
     * @return 読み込みを続行する場合true、中断する場合false
     */
    public boolean parseError(BmsScriptError error) {
        // Returning false by default makes the first parse error abort the load.
        return false;
    }

    /**
     * 読み込み完了後のコンテンツを検査します。
     * @param content BMSコンテンツ
     * @return 検査結果 ({@link BmsTestResult#OK}以外は読み込み中断)
     */
    public BmsTestResult testContent(BmsContent content) {
        // Any result other than OK aborts the load, even though parsing has already finished.
        return BmsTestResult.OK;
    }
}
