/*
 * Launches the application. It first creates the app directory under the user home and sets up
 * boot logging, then turns the command line into a BootMode plus a string map of arguments.
 * Finally it loads that mode's BootProgram class by reflection and runs it. Bad arguments never
 * throw; they become SHOW_ERROR with a "msgKey" entry that the error popup program reads. Any
 * throwable that escapes ends the process with the BUG code.
 */
package com.brarivo.app.jbmplay.entrypoint;

import com.brarivo.app.jbmplay.util.InfoLog;
import com.brarivo.app.jbmplay.util.ValueUtil;
import com.brarivo.lib.logger.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class Main {

    private static final boolean DEBUG = false;
    /**
     * Inclusive bounds for the measure option; "-m 1000" or "-m -1" is reported as an invalid
     * value.
     */
    private static final int MIN_MEASURE = 0;
    private static final int MAX_MEASURE = 999;
    /**
     * The position option must be zero or more; there is no upper bound.
     */
    private static final double MIN_POSITION = 0.0d;

    /**
     * 最小の初期化を行った後、起動引数を解析して起動プログラムを実行する。<br>
     * 起動プログラムが終了コードを返した場合は、その値で終了する。
     * @param args 起動引数
     */
    public static void main(String[] args) {
        try {

            ExitCode exitCode;
            exitCode = minimalInitialize();
            // Stops with a negative code before parsing, because parsing writes through Log, which
            // is set up here.
            exitCode.exitIfError();

            // Insertion order keeps the keys in the order they were added when the map is logged
            // in runBootProgram.
            LinkedHashMap<String, String> bootArgs = new LinkedHashMap<>();
            BootMode bootMode = parseBootMode(args, bootArgs);
            InfoLog.out("boot", "mode", bootMode.actionName, "args", Arrays.toString(args));

            exitCode = runBootProgram(bootMode, bootArgs);
            // A null code lets main return without System.exit, so the JVM ends only when no
            // non-daemon threads remain.
            if (Objects.nonNull(exitCode)) {
                exitCode.exit();
            }
        } catch (Throwable e) {
            // ここに来る場合は全てバグ。
            // ロガー初期化前の可能性もあるので、標準エラー出力へ書き出す。
            System.err.println("Thrown un-expected exception");
            e.printStackTrace();
            // Also reached when a boot program throws from boot itself, since runBootProgram does
            // not catch those exceptions.
            ExitCode.BUG.exit();
        }
    }

    /**
     * 起動に必須の初期化を行う。<br>
     * 現在は、アプリディレクトリの作成とログの初期化。
     * @return 初期化結果の終了コード
     */
    private static ExitCode minimalInitialize() {

        // The app directory is under the user's home, ".com.brarivo/jbmplay", created with any missing
        // parents.
        Path appPath = Path.of(System.getProperty("user.home"), ".com.brarivo", "jbmplay");
        try {
            // Succeeds when the directory already exists; an IOException means some part of the
            // path could not be created.
            Files.createDirectories(appPath);
        } catch (IOException e) {
            System.err.println("Failed to create app directory");
            e.printStackTrace();
            return ExitCode.FAILED_CREATE_APP_DIR;
        }
        try {
            // Boot logs go in the app directory; 5L * 1024 * 1024 is 5,242,880, computed as a
            // long.
            Log.genericSetup(appPath, "log_boot_%u_%g.txt", 5L * 1024 * 1024, 5, false);
        } catch (IOException e) {
            System.err.println("Failed to mandatory initialization!");
            e.printStackTrace();
            return ExitCode.FAILED_INIT_LOGGER;
        }
        return ExitCode.OK;
    }

    /**
     * 起動引数を解析し、アプリ起動要求モードを決定する。<br>
     * 起動プログラムへ渡す値はoutBootArgsに格納する。<br>
     * 起動引数が不正な場合はSHOW_ERRORを返し、表示するメッセージのキーを"msgKey"に格納する。
     *
     * @param args 起動引数
     * @param outBootArgs 解析結果の格納先
     * @return アプリ起動要求モード
     */
    private static BootMode parseBootMode(String[] args, Map<String, String> outBootArgs) {

        // 引数が無ければ通常起動
        Log.start("args=%s", Arrays.toString(args));
        // No arguments at all means a normal launch with an empty argument map.
        if (args.length == 0) {
            Log.end("result=Simple Boot, reason=No arg");
            return BootMode.SIMPLE_BOOT;
        }
        // １番目の引数が -s|--settings だったら、設定画面へ移行
        if (args[0].equals("-s") || args[0].equals("--settings")) {
            // The settings flag must be the only argument; "-s x" is rejected.
            if (args.length == 1) {
                Log.end("result=App settings");
                return BootMode.APP_SETTINGS;
            } else {
                outBootArgs.put("msgKey", "boot.error.unnecessaryoption");
                Log.end("result=Error, reason=Found un-necessary options for app settings");
                return BootMode.SHOW_ERROR;
            }
        // 既存のインスタンスに命令を送信して操作する場合
        } else if (args[0].startsWith("-c:") || args[0].startsWith("--ctrl:")) {
            if (args.length != 1) {
                outBootArgs.put("msgKey", "boot.error.unnecessaryoption");
                Log.end("result=Error, reason=Found un-necessary options for app settings");
                return BootMode.SHOW_ERROR;
            }
            // Skips the prefix: "-c:" has 3 characters and "--ctrl:" has 7, so "--ctrl:pause"
            // yields "pause".
            int pos = args[0].startsWith("-c:") ? 3 : 7;
            String command = args[0].substring(pos);
            // Only "pause" is accepted; an empty command such as "-c:" is reported as an unknown
            // option.
            if (!command.equals("pause")) {
                outBootArgs.put("msgKey", "boot.error.unknownoption");
                Log.end("result=Error, reason=Unknown playback action");
                return BootMode.SHOW_ERROR;
            }

            outBootArgs.put("command", command);
            return BootMode.PLAYBACK_CONTROL;
        }
        // それ以外、オプションとパス指定
        else {
            // まずはオプション（ハイフンで始まる引数と、その次の値）の解析
            boolean specifiedMeasure = false;
            boolean specifiedPosition = false;
            String pathStr = "";
            int i = 0;
            // Options consume two arguments, a name and a value, and the first non-option argument
            // is the path; e.g. "-m 12 a.bms" reads -m and 12 at i = 0, then the path at i = 2.
            while (i < args.length) {
                // オプション解析
                if (args[i].startsWith("-") || args[i].startsWith("--")) {
                    // 次の引数が無い場合は値が無いので、ここで失敗する。
                    if (i + 1 >= args.length) {
                        outBootArgs.put("msgKey", "boot.error.valuenotfound");
                        Log.end("result=Error, reason=Defined an option but no value");
                        return BootMode.SHOW_ERROR;
                    }
                    try {
                        String value = args[i + 1];
                        if (args[i].equals("-m") || args[i].equals("--measure")) {
                            // Each option may appear once; a second "-m" or "--measure" fails even
                            // with the same value.
                            if (specifiedMeasure) {
                                outBootArgs.put("msgKey", "boot.error.redefinemeasure");
                                Log.end("result=Error, reason=Re-defined measure number");
                                return BootMode.SHOW_ERROR;
                            }
                            specifiedMeasure = true;
                            // 範囲外の場合も不正値と同じ例外で扱う。
                            Integer measure = Integer.valueOf(value);
                            if (measure < MIN_MEASURE || measure > MAX_MEASURE) {
                                throw new NumberFormatException();
                            }
                            // Stored re-formatted from the parsed number, so "-m 007" is stored as
                            // "7".
                            outBootArgs.put("measure", String.valueOf(measure));
                        } else if (args[i].equals("-p") || args[i].equals("--position")) {
                            if (specifiedPosition) {
                                outBootArgs.put("msgKey", "boot.error.redefineposition");
                                Log.end("result=Error, reason=Re-defined position");
                                return BootMode.SHOW_ERROR;
                            }
                            specifiedPosition = true;
                            // Double.valueOf throws NumberFormatException for text that is not a
                            // number, which the catch below reports as an invalid value.
                            Double position = Double.valueOf(value);
                            if (position < MIN_POSITION) {
                                throw new NumberFormatException();
                            }
                            // Stored in Double's string form, so "-p 1" is stored as "1.0".
                            outBootArgs.put("position", String.valueOf(position));
                        } else {
                            // Also covers flags that are valid only first, such as "-s" after
                            // another option.
                            outBootArgs.put("msgKey", "boot.error.unknownoption");
                            Log.end("result=Error, reason=Detected unknown option");
                            return BootMode.SHOW_ERROR;
                        }
                    } catch (NumberFormatException e) {
                        outBootArgs.put("msgKey", "boot.error.invalidvalue");
                        Log.end("result=Error, reason=Detected invalid value");
                        return BootMode.SHOW_ERROR;
                    }
                    // Skips both the option name and its value.
                    i += 2;
                // パスの部分
                } else {
                    // The path must be the last argument; "a.bms -m 1" fails here as multiple
                    // paths, even though the rest is an option.
                    if (i + 1 < args.length) {
                        outBootArgs.put("msgKey", "boot.error.multiplepath");
                        Log.end("result=Error, reason=Maybe specified multiple paths");
                        return BootMode.SHOW_ERROR;
                    }
                    pathStr = args[i];
                    break; // whileを抜ける
                }
            }

            // 次にパスの解析
            if (pathStr.isEmpty() || pathStr.isBlank()) {
                outBootArgs.put("msgKey", "boot.error.noinput");
                Log.end("result=Error, reason=Input file path not specified");
                return BootMode.SHOW_ERROR;
            }

            try {
                Path path = null;
                Path pathEntry = null; // 圧縮ファイル内のエントリ指定が無ければnull
                // The first "?" splits archive path from entry name; "songs.zip?dir/a.bms" gives
                // path "songs.zip" and entry "dir/a.bms", while "path" keeps the whole string.
                int posEntrySep = pathStr.indexOf('?'); // 圧縮ファイルのパスとエントリ名の区切り
                if (posEntrySep == -1) {
                    path = Path.of(pathStr);
                } else {
                    path = Path.of(pathStr.substring(0, posEntrySep));
                    pathEntry = Path.of(pathStr.substring(posEntrySep + 1));
                }

                // File types come from ValueUtil's extension tests, so BMS and archive inputs are
                // not checked for existence; only the folder case touches the file system.
                String ext = ValueUtil.getFileExtension(path);
                if (ValueUtil.isBmsFileExtension(ext)) {
                    outBootArgs.put("path", pathStr);
                    Log.end("result=BMS specified directly");
                    return BootMode.BMS_DIRECTLY;
                } else if (ValueUtil.isArchiveFileExtension(ext)) {
                    // エントリ情報が無い場合は、ARCHIVE_FILEで既定の検索工程に投げる。
                    if (Objects.isNull(pathEntry)) {
                        outBootArgs.put("path", pathStr);
                        Log.end("result=Archive specified");
                        return BootMode.ARCHIVE_FILE;
                    }
                    // With an entry name, the entry's own extension decides between playing it,
                    // reporting an unsupported type, or an unknown input.
                    ext = ValueUtil.getFileExtension(pathEntry);
                    if (ValueUtil.isBmsFileExtension(ext)) {
                        outBootArgs.put("path", pathStr);
                        Log.end("result=BMS in archive");
                        return BootMode.BMS_IN_ARCHIVE;
                    } else if (ValueUtil.isUnsupportFileExtension(ext)) {
                        outBootArgs.put("msgKey", "boot.error.unsupportbmstype");
                        Log.end("result=Error, reason=PMS/BMSON specified");
                        return BootMode.SHOW_ERROR;
                    } else {
                        outBootArgs.put("msgKey", "boot.error.unknowninput");
                        Log.end("result=Error, reason=Unknown input type");
                        return BootMode.SHOW_ERROR;
                    }
                } else if (Files.isDirectory(path)) {
                    outBootArgs.put("path", pathStr);
                    Log.end("result=Folder specified");
                    return BootMode.ARCHIVE_FILE;
                } else if (ValueUtil.isUnsupportFileExtension(ext)) {
                    outBootArgs.put("msgKey", "boot.error.unsupportbmstype");
                    Log.end("result=Error, reason=PMS/BMSON specified");
                    return BootMode.SHOW_ERROR;
                } else {
                    outBootArgs.put("msgKey", "boot.error.unknowninput");
                    Log.end("result=Error, reason=Unknown input type");
                    return BootMode.SHOW_ERROR;
                }
            } catch (InvalidPathException e) {
                outBootArgs.put("msgKey", "boot.error.invalidpath");
                Log.end("result=Error, reason=Invalid input path");
                return BootMode.SHOW_ERROR;
            }
        }
    }

    /**
     * 引数のbootModeとbootArgsに基づき、次工程のプログラムへ移行する。<br>
     * @param bootMode BootProgram移行時の起動要求モード。
     * @param bootArgs BootProgram移行時の起動引数。
     * @return 起動プログラムの終了コード
     */
    private static ExitCode runBootProgram(BootMode bootMode, Map<String, String> bootArgs) {
        try {
            // リフレクションでエントリポイント起動
            Log.start("bootMode=%s, bootArgs=%s", bootMode, bootArgs);
            // The class must be on the class path; a missing class is reported as a bug, not as a
            // user error.
            Class<?> bootClass = Class.forName(bootMode.targetClass);
            // A class that does not implement BootProgram fails this cast with ClassCastException,
            // caught below as BUG.
            BootProgram bootProgram = (BootProgram) bootClass.getDeclaredConstructor().newInstance();
            // Exceptions from boot itself are not caught here; they reach main's catch and end
            // with BUG.
            ExitCode exitCode = bootProgram.boot(bootMode, bootArgs);
            // May be null, which main treats as a request not to exit.
            return exitCode;
        } catch (ClassNotFoundException e) {
            String msg = "BUG!! Boot program not found: class=%s".formatted(bootMode.targetClass);
            Log.stackTrace(msg, e);
            return ExitCode.BUG;
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException
                | ClassCastException e) {
            String msg = "BUG!! Boot program failed to create: class=%s".formatted(bootMode.targetClass);
            Log.stackTrace(msg, e);
            return ExitCode.BUG;
        }
    }

}
