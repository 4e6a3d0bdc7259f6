package com.brarivo.lib.bms;

import com.brarivo.lib.util.Assertion;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Objects;

/**
 * BMSを読み込むローダーの基底クラスです。
 * <p>設定はすべて厳格(エラーを報告する)が初期値です。各設定メソッドは自身を返します。</p>
 */
public abstract class BmsLoader implements BmsLoaderSettings {
    /** BMS仕様 */
    private BmsSpec mSpec;
    /** ロードハンドラ */
    private BmsContentLoadHandler mHandler;
    /** 構文エラー報告 */
    private boolean mSyntaxErrorEnable = true;
    /** 仕様違反の修正 */
    private boolean mFixSpecViolation = false;
    /** 再定義の許可 */
    private boolean mAllowRedefine = false;
    /** 未知メタ情報の無視 */
    private boolean mIgnoreUnknownMeta = false;
    /** 未知チャンネルの無視 */
    private boolean mIgnoreUnknownChannel = false;
    /** 不正データの無視 */
    private boolean mIgnoreWrongData = false;
    /** タイムライン読み込み省略 */
    private boolean mSkipReadTimeline = false;
    /** 最後の読み込みで使用した文字セット */
    private Charset mLastCharset;
    /** 最後の読み込みでBOMがあったか */
    private boolean mLastHasBom;

    /**
     * BMS仕様を設定します。
     * @param spec BMS仕様
     * @return このローダー
     */
    public BmsLoader setSpec(BmsSpec spec) {
        // Null is accepted here; load rejects a missing spec, so settings may be given in any
        // order.
        mSpec = spec;
        return this;
    }

    /**
     * ロードハンドラを設定します。未設定の場合は{@link BmsContentLoadHandler}の既定動作になります。
     * @param handler ロードハンドラ
     * @return このローダー
     */
    public BmsLoader setHandler(BmsContentLoadHandler handler) {
        // Null means the next load uses the default handler.
        mHandler = handler;
        return this;
    }

    /**
     * 構文エラーを報告するかを設定します。
     * @param enable 報告する場合true
     * @return このローダー
     */
    public BmsLoader setSyntaxErrorEnable(boolean enable) {
        mSyntaxErrorEnable = enable;
        return this;
    }

    /**
     * 仕様違反の値(範囲外の数値等)を黙って修正するかを設定します。
     * @param fix 範囲内に丸める場合true、エラーとして報告する場合false
     * @return このローダー
     */
    public BmsLoader setFixSpecViolation(boolean fix) {
        mFixSpecViolation = fix;
        return this;
    }

    /**
     * 再定義を許可するかを設定します。
     * @param allow 許可する場合true
     * @return このローダー
     */
    public BmsLoader setAllowRedefine(boolean allow) {
        mAllowRedefine = allow;
        return this;
    }

    /**
     * 未知のメタ情報を無視するかを設定します。
     * @param ignore 無視する場合true
     * @return このローダー
     */
    public BmsLoader setIgnoreUnknownMeta(boolean ignore) {
        mIgnoreUnknownMeta = ignore;
        return this;
    }

    /**
     * 未知のチャンネルを無視するかを設定します。
     * @param ignore 無視する場合true
     * @return このローダー
     */
    public BmsLoader setIgnoreUnknownChannel(boolean ignore) {
        mIgnoreUnknownChannel = ignore;
        return this;
    }

    /**
     * 不正なデータを無視するかを設定します。
     * @param ignore 無視する場合true
     * @return このローダー
     */
    public BmsLoader setIgnoreWrongData(boolean ignore) {
        mIgnoreWrongData = ignore;
        return this;
    }

    /**
     * タイムラインの読み込みを省略するかを設定します。
     * @param skip 省略する場合true (ヘッダのみ読み込む)
     * @return このローダー
     */
    public BmsLoader setSkipReadTimeline(boolean skip) {
        mSkipReadTimeline = skip;
        return this;
    }

    /**
     * 個別のチェックをまとめて設定します。
     * <p>trueはすべてのチェックを厳格にし、falseはすべてのチェックを緩和します
     * (構文エラーを報告せず、仕様違反を修正し、再定義を許可し、未知のメタ情報・チャンネルと不正データを無視する)。</p>
     * @param strictly 厳格にする場合true
     * @return このローダー
     */
    public BmsLoader setStrictly(boolean strictly) {
        // Sets every check except timeline skipping, which keeps its current value; false relaxes
        // all the checks at once.
        mSyntaxErrorEnable = strictly;
        mFixSpecViolation = !strictly;
        mAllowRedefine = !strictly;
        mIgnoreUnknownMeta = !strictly;
        mIgnoreUnknownChannel = !strictly;
        mIgnoreWrongData = !strictly;
        return this;
    }

    /**
     * BMSを読み込みます。
     * @param data BMSファイルの内容
     * @return BMSコンテンツ
     * @throws IOException 解読できないデータ、またはハンドラの指示で読み込みを中断した
     * @throws BmsException BMS仕様が設定されていない
     */
    public BmsContent load(byte[] data) throws IOException {
        Assertion.assertArgNotNull(data, "data");
        // The spec is checked here, not in setSpec, because it is only needed once a load starts.
        if (Objects.isNull(mSpec)) {
            throw new BmsException("spec is not set");
        }
        // Without a handler, every call makes a new default handler.
        BmsContentLoadHandler handler = Objects.isNull(mHandler) ? new BmsContentLoadHandler() : mHandler;
        return loadCore(data, handler);
    }

    /**
     * 読み込み処理の本体です。
     * @param data BMSファイルの内容
     * @param handler ロードハンドラ
     * @return BMSコンテンツ
     * @throws IOException 解読できないデータ、または読み込みを中断した
     */
    protected abstract BmsContent loadCore(byte[] data, BmsContentLoadHandler handler) throws IOException;

    /**
     * 最後の読み込みで使用した情報を記録します。
     * @param charset 文字セット
     * @param hasBom BOMがあった場合true
     */
    protected void setLastProcessed(Charset charset, boolean hasBom) {
        // BmsStandardLoader calls this only after decoding succeeds, so a failed decode leaves the
        // values from the previous load.
        mLastCharset = charset;
        mLastHasBom = hasBom;
    }

    /**
     * 最後の読み込みでテキストの解読に使用した文字セットを取得します。
     * @return 文字セット、読み込み前はnull
     */
    public Charset getLastProcessedCharset() {
        // Null until a load has decoded its text.
        return mLastCharset;
    }

    /**
     * 最後の読み込みでBOMがあったかを取得します。
     * @return BOMがあった場合true
     */
    public boolean getLastProcessedHasBom() {
        // False before any load, the same result as a load whose data had no BOM.
        return mLastHasBom;
    }

    @Override
    public BmsSpec getSpec() {
        // Null until setSpec is called; load throws in that case.
        return mSpec;
    }

    @Override
    public boolean isSyntaxErrorEnable() {
        return mSyntaxErrorEnable;
    }

    @Override
    public boolean isFixSpecViolation() {
        return mFixSpecViolation;
    }

    @Override
    public boolean isAllowRedefine() {
        return mAllowRedefine;
    }

    @Override
    public boolean isIgnoreUnknownMeta() {
        return mIgnoreUnknownMeta;
    }

    @Override
    public boolean isIgnoreUnknownChannel() {
        return mIgnoreUnknownChannel;
    }

    @Override
    public boolean isIgnoreWrongData() {
        return mIgnoreWrongData;
    }

    @Override
    public boolean isSkipReadTimeline() {
        return mSkipReadTimeline;
    }
}
