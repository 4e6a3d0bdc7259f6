package com.brarivo.app.jbmplay.main.input;

import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

/**
 * ユーザー入力処理支援クラス
 */
public class InputUtil {
    /**
     * キー入力ハンドラを構築する。
     *
     * @param keycode キーコード
     * @param shift Shiftキー押下状態要求
     * @param ctrl Ctrlキー押下状態要求
     * @param tester 条件評価関数
     * @param fnEvent キー入力イベント発生時の処理
     * @return キー入力ハンドラ
     */
    public static KeyHandler keyHandler(int keycode, boolean shift, boolean ctrl, BooleanSupplier tester, IntPredicate fnEvent) {
        // Same as calling the KeyHandler constructor; see it for argument meaning.
        return new KeyHandler(keycode, shift, ctrl, tester, fnEvent);
    }
}
