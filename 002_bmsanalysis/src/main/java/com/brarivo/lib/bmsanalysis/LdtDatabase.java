/*
 * Keeps one ContentDatabase for the whole process, built on the first call to get. A failed build
 * is logged and leaves the field null, so the next call tries again.
 */
package com.brarivo.lib.bmsanalysis;

import com.brarivo.lib.bldt.ContentDatabase;
import com.brarivo.lib.logger.Log;

import java.io.IOException;
import java.util.Objects;

/**
 * 解析で使う難易度表データベース。
 * <p>最初に読めたものをプロセス内で共有する。読めなかった場合は次の取得で読み直す。</p>
 */
public class LdtDatabase {
    private static ContentDatabase sDatabase = null;

    private LdtDatabase() {
    }

    /**
     * 難易度表データベースを取得する。
     * @return データベース。読めなかった場合は null
     */
    public static synchronized ContentDatabase get() {
        // The method is synchronized, so two threads arriving together cannot both build the
        // database.
        if (Objects.isNull(sDatabase)) {
            try {
                sDatabase = new ContentDatabase();
            } catch (IOException e) {
                Log.warn("Failed to load difficulty table database: %s", e);
            }
        }
        return sDatabase;
    }
}
