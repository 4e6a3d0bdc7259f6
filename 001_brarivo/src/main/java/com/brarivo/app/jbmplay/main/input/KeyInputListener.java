/*
 * Routes scene2d key-down events to a fixed, ordered list of KeyHandler objects. keyDown hands the
 * keycode to handleKeyEvents, which asks each handler in constructor-argument order until one
 * reports it processed the key. That result goes back to scene2d as the event's handled flag.
 */
package com.brarivo.app.jbmplay.main.input;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.brarivo.lib.logger.Log;

import java.util.Arrays;
import java.util.List;

/**
 * GDXキー入力リスナ
 */
public class KeyInputListener extends InputListener {
    /** 各キー入力に対するイベント処理リスト */
    private List<KeyHandler> mKeyHandlers;

    /**
     * インスタンスを構築する。
     *
     * @param keyHandlers 各キー入力に対するイベント処理
     */
    public KeyInputListener(KeyHandler... keyHandlers) {
        // List.copyOf gives an unmodifiable list independent of the caller's array and throws
        // NullPointerException on a null handler.
        mKeyHandlers = List.copyOf(Arrays.asList(keyHandlers));
    }

    @Override
    public boolean keyDown(InputEvent notUsed, int keycode) {
        // The InputEvent itself is not consulted; only the keycode drives matching.
        Log.start("keycode=%s", Input.Keys.toString(keycode));
        var processed = handleKeyEvents(keycode, mKeyHandlers);
        Log.end("processed=%s", processed);
        return processed;
    }

    /**
     * キー入力に対してイベント処理を呼び出す。
     *
     * @param keycode キーコード
     * @param keyHandlers 各キー入力に対するイベント処理リスト
     * @return キーコードに対する処理を行った場合は{@code true}、そうでない場合は{@code false}
     */
    private boolean handleKeyEvents(int keycode, List<KeyHandler> keyHandlers) {
        var processed = false;
        int numHandler = keyHandlers.size();
        // The loop stops at the first handler returning true, so later ones are not asked; with no
        // handlers the result is false.
        for (int i = 0; i < numHandler && !processed; i++) {
            // 処理されるまで順にハンドラを呼び出す
            processed = keyHandlers.get(i).handleEvent(keycode);
        }
        return processed;
    }
}
