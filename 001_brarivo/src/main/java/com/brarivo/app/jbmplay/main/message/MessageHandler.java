/*
 * Callback that receives a window message with a key and arguments.
 */
package com.brarivo.app.jbmplay.main.message;

public interface MessageHandler {
    void onProcessWindowMessage(WindowMessage message, Object key, Object... args);
}
