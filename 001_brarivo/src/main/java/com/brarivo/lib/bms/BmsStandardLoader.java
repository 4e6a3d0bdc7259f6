package com.brarivo.lib.bms;

import java.io.IOException;

/**
 * テキスト形式のBMSを読み込むローダーです。
 */
public class BmsStandardLoader extends BmsLoader {
    /**
     * ローダーを生成します。
     */
    public BmsStandardLoader() {
    }

    @Override
    protected BmsContent loadCore(byte[] data, BmsContentLoadHandler handler) throws IOException {
        throw new IOException("Not implemented yet");
    }
}
