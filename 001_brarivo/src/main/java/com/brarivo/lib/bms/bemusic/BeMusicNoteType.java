package com.brarivo.lib.bms.bemusic;

/**
 * 可視ノートの種別です。
 */
public enum BeMusicNoteType {
    /** ノート無し */
    NONE(false, false, false),
    /** 通常ノート */
    BEAT(true, true, true),
    /** ロングノート開始 */
    LONG_ON(true, true, false),
    /** ロングノート終了 (#LNMODE が LN) */
    LONG_OFF(true, false, true),
    /** チャージノート終了 (#LNMODE が CN, HCN) */
    CHARGE_OFF(true, false, true),
    /** 地雷 */
    MINE(false, false, false);

    /** 動きを伴うか */
    private final boolean mMovement;
    /** 押下を伴うか */
    private final boolean mDown;
    /** 解放を伴うか */
    private final boolean mUp;

    /**
     * NONE and MINE share all-false flags, and LONG_OFF and CHARGE_OFF share the same flags. Only
     * identity tells each pair apart.
     */
    private BeMusicNoteType(boolean movement, boolean down, boolean up) {
        mMovement = movement;
        mDown = down;
        mUp = up;
    }

    /**
     * 入力デバイスの動きを伴うかを取得します。
     * @return 動きを伴う場合true
     */
    public boolean hasMovement() {
        return mMovement;
    }

    /**
     * 押下を伴うかを取得します。
     * @return 押下を伴う場合true
     */
    public boolean hasDownAction() {
        return mDown;
    }

    /**
     * 解放を伴うかを取得します。
     * @return 解放を伴う場合true
     */
    public boolean hasUpAction() {
        return mUp;
    }

    /**
     * ロングノートの開始かを取得します。
     * @return 開始の場合true
     */
    public boolean isLongNoteHead() {
        return this == LONG_ON;
    }

    /**
     * ロングノートの終了かを取得します。
     * @return 終了の場合true
     */
    public boolean isLongNoteTail() {
        // Both tail kinds count, so callers need not know the #LNMODE that produced the tail.
        return (this == LONG_OFF) || (this == CHARGE_OFF);
    }

    /**
     * このノートがデバイス上で発音するかを取得します。
     * <p>通常ノートとロングノート開始は発音し、ロングノート終了はスクラッチ(逆回転)でのみ発音します。</p>
     * @param device デバイス
     * @return 発音する場合true
     */
    public boolean hasSound(BeMusicDevice device) {
        return switch (this) {
        case BEAT, LONG_ON -> true;
        // A tail sounds only on a scratch device, where the release is a reverse spin. On switches
        // it is silent.
        case LONG_OFF, CHARGE_OFF -> device.isScratch();
        default -> false;
        };
    }
}
