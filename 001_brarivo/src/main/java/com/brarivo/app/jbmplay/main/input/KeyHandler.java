package com.brarivo.app.jbmplay.main.input;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;

import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

/**
 * キー入力に対するイベント処理を行う。
 */
public class KeyHandler {
    /** キーコード */
    private int mKeycode;
    /** Shiftキー押下状態 */
    private boolean mShift;
    /** Ctrlキー押下状態 */
    private boolean mCtrl;
    /** 条件評価関数 */
    private BooleanSupplier mTester;
    /** イベント発生時の処理関数 */
    private IntPredicate mFnEvent;

    /**
     * インスタンスを構築する。
     *
     * @param keycode キーコード
     * @param shift Shiftキー押下状態要求
     * @param ctrl Ctrlキー押下状態要求
     * @param tester 条件評価関数。{@code true}を返すとイベント発生時処理を行う。
     * @param fnEvent イベント発生時の処理を行う関数
     */
    public KeyHandler(int keycode, boolean shift, boolean ctrl, BooleanSupplier tester, IntPredicate fnEvent) {
        mKeycode = keycode;
        mShift = shift;
        mCtrl = ctrl;
        mTester = tester;
        mFnEvent = fnEvent;
    }

    /**
     * キー入力イベントを処理する。
     *
     * @param keycode キーコード
     * @return キーコードに対する処理を行った場合{@code true}、行わなかった場合{@code false}
     */
    boolean handleEvent(int keycode) {
        // キーコード
        if (mKeycode != keycode) {
            return false;
        }
        // Shiftキー確認
        if (mShift != isShiftPressed()) {
            return false;
        }
        // Ctrlキー確認
        if (mCtrl != isCtrlPressed()) {
            return false;
        }
        // 条件評価
        if (!mTester.getAsBoolean()) {
            return false;
        }
        // コールバック呼び出し
        return mFnEvent.test(mKeycode);
    }

    /**
     * 左右いずれかのShiftキーが押下状態かどうかを取得する。
     *
     * @return Shiftキーが押下状態の場合{@code true}、そうでない場合{@code false}
     */
    private static boolean isShiftPressed() {
        // Reads the live key state when called, not the state stored with the event.
        return Gdx.input.isKeyPressed(Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Keys.SHIFT_RIGHT);
    }

    /**
     * 左右いずれかのCtrlキーが押下状態かどうかを取得する。
     *
     * @return Ctrlキーが押下状態の場合{@code true}、そうでない場合{@code false}
     */
    private static boolean isCtrlPressed() {
        return Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);
    }
}
