package com.brarivo.app.jbmplay.content;

import com.brarivo.lib.bms.bemusic.BeMusicPoint;

/**
 * アプリケーション用 BMSノートデータ拡張実装
 */
public class AppImplPoint extends BeMusicPoint {
    // Nothing to do.
}
