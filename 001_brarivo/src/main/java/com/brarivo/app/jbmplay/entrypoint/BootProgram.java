/*
 * Contract that Main calls reflectively with the launch mode and parsed arguments.
 */
package com.brarivo.app.jbmplay.entrypoint;

import java.util.Map;

/**
 * 各アプリ起動要求モード毎の起動プログラムを定義するインタフェース。<br>
 */
public interface BootProgram {
    ExitCode boot(BootMode mode, Map<String, String> args);
}
