/*
 * Window message kinds: forward, backward and play/pause requests, plus three notices.
 */
package com.brarivo.app.jbmplay.main.message;

public enum WindowMessage {
    REQUEST_FORWARD,
    REQUEST_BACKWARD,
    REQUEST_PLAY_PAUSE,
    SHOW_BLDT_TOOL,
    UPDATED_BLDT_DB,
    NOTIFY_SUBWINDOW_VISIBLE
}
