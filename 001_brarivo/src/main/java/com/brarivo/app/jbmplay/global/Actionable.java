package com.brarivo.app.jbmplay.global;

/**
 * アクション処理対象を表すインターフェース
 *
 */
public interface Actionable {
    /**
     * アクション処理
     * @param timeSec 経過時間（秒）
     */
    void action(float timeSec);
}
