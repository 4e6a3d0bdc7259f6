package com.brarivo.app.jbmplay.global;

import com.brarivo.app.jbmplay.util.Util;

/**
 * BGA種別
 *
 */
public enum BgaType {
    /** なし */
    NONE("model.bgatype.none"),
    /** 通常BGA */
    NORMAL("model.bgatype.normal"),
    /** ミスレイヤー */
    MISS("model.bgatype.miss");

    /** デフォルト値 */
    public static final BgaType DEFAULT = NORMAL;

    /** 名称キー */
    public final String nameKey;

    /**
     * コンストラクタ
     * @param nameKey 名称キー
     */
    private BgaType(String nameKey) {
        this.nameKey = nameKey;
    }

    /**
     * 文字列変換
     * @return 文字列
     */
    @Override
    public String toString() {
        // The text is looked up on every call, so the label follows whatever language Texts
        // currently holds.
        return Texts.get(nameKey);
    }

    /**
     * enum名称からBGA種別を取得する。
     * @param name enum名称
     * @return BGA種別。見つからなかった場合はデフォルト値を返す
     */
    public static BgaType fromName(String name) {
        // Unknown or stale names in a config file fall back to NORMAL instead of failing the load.
        return Util.findEnumByName(BgaType.values(), DEFAULT, name);
    }
}
