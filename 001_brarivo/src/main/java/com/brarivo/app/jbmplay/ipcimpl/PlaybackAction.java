package com.brarivo.app.jbmplay.ipcimpl;

import com.brarivo.app.jbmplay.util.Util;

/**
 * 再生機能アクション。
 */
public enum PlaybackAction {
    /** ポーズ */
    PAUSE("pause"),
    /** 未定義 */
    UNKNOWN("");

    /** ASCIIコマンド値 */
    public final String command;

    /**
     * コンストラクタ。
     * 
     * @param command ASCIIコマンド値
     */
    private PlaybackAction(String command) {
        this.command = command;
    }

    /**
     * 有効な再生機能アクションか否かを取得する。
     *
     * @return 有効な再生機能アクションである場合は true. それ以外は false を返す。
     */
    public boolean isValid() {
        // UNKNOWN is the only action treated as invalid.
        return this != UNKNOWN;
    }

    /**
     * ASCIIコマンド値から {@link PlaybackAction}を取得する。
     *
     * @param command ASCIIコマンド値
     * @return 該当する{@link PlaybackAction}が存在する場合はその値を返す。
     *         該当するものが存在しない場合は {@link PlaybackAction#UNKNOWN} を返す。
     *
     * @see Util#findFirstEnumFromValue(Enum[], Enum, Object, java.util.function.Function)
     */
    public static PlaybackAction fromCommand(String command) {
        // The match is on the command field, not the constant name. UNKNOWN is passed as the
        // fallback for when nothing matches.
        return Util.findFirstEnumFromValue(values(), UNKNOWN, command, v -> v.command);
    }
}
