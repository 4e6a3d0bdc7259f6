/*
 * Posts a window message along with a key and variable arguments.
 */
package com.brarivo.app.jbmplay.main.message;

public interface Messenger {
    void postWindowMessage(WindowMessage message, Object key, Object... args);
}
