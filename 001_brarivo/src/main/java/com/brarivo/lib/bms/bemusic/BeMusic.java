/*
 * Picks a loader from a file name: the name is lowercased first, so .BMS and .bms both match, and
 * .bms, .bme and .bml all get the text loader.
 */
package com.brarivo.lib.bms.bemusic;

import com.brarivo.lib.bms.BmsException;
import com.brarivo.lib.bms.BmsLoader;
import com.brarivo.lib.bms.BmsStandardLoader;

import java.nio.file.Path;
import java.util.Locale;

/**
 * BeMusic(BMS)向けの共通処理を提供します。
 */
public final class BeMusic {
    /**
     * Holds only static methods and is never instantiated.
     */
    private BeMusic() {
    }

    /**
     * ファイルの拡張子に合うローダーを生成します。
     * @param path BMSファイルのパス
     * @return ローダー (bms, bme, bml はテキスト形式のローダー)
     * @throws BmsException 対応していない拡張子
     */
    public static BmsLoader createLoaderFor(Path path) {
        var name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".bms") || name.endsWith(".bme") || name.endsWith(".bml")) {
            return new BmsStandardLoader();
        }
        throw new BmsException("Unsupported file type: " + path);
    }
}
