package com.brarivo.lib.bms.bemusic;

import com.brarivo.lib.bms.BmsContentLoadHandler;

/**
 * BeMusic(BMS)読み込み用のロードハンドラです。
 * <p>BeMusicの値の範囲は{@link BeMusicSpec}のメタ情報・チャンネルの定義で検査されるため、
 * 独自の検査は持たず、アプリケーションのハンドラの基底クラスになります。</p>
 */
public class BeMusicLoadHandler extends BmsContentLoadHandler {
    // 既定の動作は基底クラスのとおり
}
