package com.brarivo.app.jbmplay.util;

import com.brarivo.lib.util.Disposable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ObjIntConsumer;
import java.util.function.ObjLongConsumer;
import java.util.function.Supplier;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongBiFunction;
import java.util.function.ToLongFunction;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * ユーティリティ。
 *
 */
public class Util
{
    /**
     * モジュールパス取得。
     * クラスが含まれているモジュールのパスを得る。
     *
     * @param clazz クラス
     * @return クラスが含まれるモジュールへのパス
     */
    public static Path getModulePath(Class<?> clazz)
    {
        try {
            // If there is no code source, getCodeSource() returns null and this line throws
            // NullPointerException. Only a URISyntaxException is turned into an empty path.
            return Paths.get(clazz.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            // 取得できない場合は空パスとする。
            return Paths.get("");
        }
    }

    /**
     * 列挙値検索ユーティリティ。
     * ゲッターで得た値が一致する enum を見つける。
     * 見つからなかった場合は defaultEnum を返す。
     *
     * @param <V> 指定の列挙型値の型
     * @param <E> 列挙型
     * @param values 列挙型値
     * @param defaultEnum デフォルト値
     * @param value 検索する値
     * @param getter ゲッター
     * @return 見つかった列挙値。見つからない場合は defaultEnum
     */
    public static <V, E extends Enum<E>>
    E findFirstEnumFromValue(E[] values, E defaultEnum, V value, Function<E, V> getter)
    {
        for (var e : values) {
            // The getter's result must not be null, or equals() throws.
            if (getter.apply(e).equals(value)) {
                return e;
            }
        }
        return defaultEnum;
    }

    /**
     * 列挙値検索ユーティリティ。
     * 文字列を与え、対応する列挙値を返す。無い場合は null。
     *
     * @param <E> 列挙型
     * @param values 列挙型値
     * @param str 検索する値
     * @return 見つからない場合は null。
     */
    public static <E extends Enum<E>>
    E findEnumByName(E[] values, String str)
    {
        return Stream.of(values)
            .filter(t -> t.name().equals(str))
            .findFirst()
            .orElse(null);
    }

    /**
     * 列挙値検索ユーティリティ。
     * 文字列を与え、対応する列挙値を返す。無い場合はデフォルト値を返す。
     *
     * @param <E> 列挙型
     * @param values 列挙型値
     * @param defaultEnum デフォルト値
     * @param str 検索する値
     * @return 見つからない場合は defaultEnum。
     */
    public static <E extends Enum<E>>
    E findEnumByName(E[] values, E defaultEnum, String str)
    {
        return Stream.of(values)
            .filter(t -> t.name().equals(str))
            .findFirst()
            .orElse(defaultEnum);
    }

    /**
     * 単一オブジェクト生成。
     * @param <T> オブジェクトの型
     * @param current 現在のオブジェクト
     * @param creator ファクトリ
     * @return オブジェクト
     */
    public static <T> T getSingleInstance(T current, Supplier<T> creator)
    {
        // The creator is called only when current is null. The result is not stored here, so the
        // caller must keep it.
        return Objects.isNull(current) ? creator.get() : current;
    }

    /**
     * ファイル拡張子を置換する。
     *
     * @param fileName ファイル名、またはフルパス
     * @param newExt 新しい拡張子
     * @return 新しいファイルパス
     */
    public static String replaceFileExtension(String fileName, String newExt)
    {
        int extPos = fileName.lastIndexOf('.');
        // The last dot in the whole string is taken, even a dot in a directory name. For
        // "dir.v2/file" the result is "dir.newExt".
        return (extPos == -1) ?
            String.format("%s.%s", fileName, newExt) :
            String.format("%s.%s", fileName.substring(0, extPos), newExt);
    }

    /**
     * ファイル拡張子が一致するか調べる。
     *
     * @param fileName ファイル名、またはフルパス
     * @param exts 拡張子のリスト
     * @return 一致する場合 true。
     */
    public static boolean isExtensionMatch(String fileName, List<String> exts)
    {
        int extPos = fileName.lastIndexOf('.');
        if (extPos == -1) {
            // 拡張子がない場合は空文字とも比較
            return exts.contains("");
        }
        // A trailing dot gives an empty extension, so "a." matches only when "" is in the list.
        var ext = fileName.substring(extPos + 1);
        int count = exts.size();
        for (int i = 0; i < count; ++i) {
            if (ext.equalsIgnoreCase(exts.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing for null. An IOException from close() is swallowed.
     */
    public static void closeIfNeeded(Closeable rsrc)
    {
        if (rsrc == null) {
            return;
        }
        try {
            rsrc.close();
        } catch (IOException e) {
            // Nop.
        }
    }

    /**
     * Does nothing for null. Any Exception from close() is swallowed.
     */
    public static void closeIfNeeded(AutoCloseable rsrc)
    {
        if (rsrc == null) {
            return;
        }
        try {
            rsrc.close();
        } catch (Exception e) {
            // Nop.
        }
    }

    /**
     * ext is inserted into the regex unquoted, so a character such as '.' in ext works as a
     * pattern character.
     */
    public static String addFileExtensionIfNeeded(String orgPathName, String ext)
    {
        // 大文字小文字を無視して比較する。
        var mainPattern = String.format("^.*\\.%s$", ext);
        var pattern = Pattern.compile(mainPattern, Pattern.CASE_INSENSITIVE);
        if (pattern.matcher(orgPathName).matches()) {
            return orgPathName;
        }
        return String.format("%s.%s", orgPathName, ext);
    }

    /**
     * Returns the first PATH entry that holds an executable execFilePath, as an absolute path, or
     * null. If PATH is unset, getenv returns null and split throws.
     */
    public static Path findExecutableInPath(String execFilePath)
    {
        // PATH 環境変数の各ディレクトリから実行可能ファイルを探す。
        Path path = Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .map(p -> Path.of(p, execFilePath))
                .filter(Files::isExecutable)
                .filter(p -> Files.exists(p))
                .findFirst()
                .orElse(null);
        return path == null ? null : path.toAbsolutePath();
    }

    public static String byteArrayToString(byte[] bytes, boolean upperCase)
    {
        char[] chAlnum = (upperCase ? ALNUM_UC : ALNUM_LC);
        var sb = new StringBuilder(bytes.length * 2);
        for (var b : bytes) {
            // The high nibble is masked after the shift, so sign extension of a negative byte does
            // not matter; 0xAB gives "ab".
            sb.append(chAlnum[(b >> 4) & 0x0F]).append(chAlnum[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String compressString(String src)
    {
        if (src.isEmpty()) {
            return "";
        }
        try (var baos = new ByteArrayOutputStream(1024);
             var gzos = new GZIPOutputStream(baos))
        {
            var bytes = src.getBytes(StandardCharsets.UTF_8);
            gzos.write(bytes);
            // finish() must come before toByteArray() so the gzip trailer is in the buffer. An
            // empty input gives "" rather than a compressed empty stream.
            gzos.finish();
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (IOException e) {
            // Can Not Occur.
        }
        return "";
    }

    public static String decompressString(String src)
    {
        if (src.isEmpty()) {
            return "";
        }
        // Invalid Base64 makes decode() throw IllegalArgumentException, which is not caught here.
        // Only gzip and IO errors give "".
        try (var bais = new ByteArrayInputStream(Base64.getDecoder().decode(src));
             var gzis = new GZIPInputStream(bais))
        {
            return new String(gzis.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // 展開に失敗した場合は空文字列を返す。
        }
        return "";
    }

    /**
     * NonNull の場合のみ実作業を行う。
     * @param <O> 処理対象
     * @param obj  対象
     * @param exec 作業処理
     */
    public static <O> void nonNullExec(O obj, Consumer<O> exec)
    {
        if (Objects.nonNull(obj)) {
            exec.accept(obj);
        }
    }

    /**
     * NonNull の場合のみ実作業を行う（引数あり版）。
     * @param <O> 処理対象
     * @param obj 実行や取得等の処理対象。
     * @param arg 引数。
     * @param exec 作業処理
     */
    public static <O, T> void nonNullExec(O obj, T arg, BiConsumer<O, T> exec)
    {
        if (Objects.nonNull(obj)) {
            exec.accept(obj, arg);
        }
    }

    /**
     * NonNull の場合のみ実作業を行う。（int 版）。
     * @param <O> 処理対象
     * @param obj 実行や取得等の処理対象。
     * @param arg 引数。
     * @param exec 作業処理
     */
    public static <O> void nonNullExecInt(O obj, int arg, ObjIntConsumer<O> exec)
    {
        if (Objects.nonNull(obj)) {
            exec.accept(obj, arg);
        }
    }

    /**
     * NonNull の場合のみ実作業を行う。（long 版）。
     * @param <O> 処理対象
     * @param obj 実行や取得等の処理対象。
     * @param arg 引数。
     * @param exec 作業処理
     */
    public static <O> void nonNullExecLong(O obj, long arg, ObjLongConsumer<O> exec)
    {
        if (Objects.nonNull(obj)) {
            exec.accept(obj, arg);
        }
    }
    /**
     * NonNull の場合のみ実作業を行う。（double 版）。
     * @param <O> 処理対象
     * @param obj 実行や取得等の処理対象。
     * @param arg 引数。
     * @param exec 作業処理
     */
    public static <O> void nonNullExecDouble(O obj, double arg, ObjDoubleConsumer<O> exec)
    {
        if (Objects.nonNull(obj)) {
            exec.accept(obj, arg);
        }
    }

    /**
     * NonNull の場合のみ取得を行う。
     * @param <O> 処理対象
     * @param <R> 戻り値
     * @param obj 実行や取得等の処理対象。
     * @param getter ゲッター処理
     * @return ゲッター処理結果。or null
     */
    public static <O, R> R nonNullGetObj(O obj, Function<O, R> getter)
    {
        return (Objects.isNull(obj)) ? null : getter.apply(obj);
    }
    /**
     * NonNull の場合のみ取得を行う。
     * 何らかの値を与え、null の場合はこの値を返す。
     * @param <O> 処理対象
     * @param <R> 戻り値
     * @param obj 実行や取得等の処理対象。
     * @param val 代替値
     * @param getter ゲッター処理
     * @return ゲッター処理結果。or 引数の値
     */
    public static <O, R> R nonNullGetObj(O obj, R val, Function<O, R> getter)
    {
        return (Objects.isNull(obj)) ? val : getter.apply(obj);
    }
    /**
     * NonNull の場合のみ取得を行う（引数あり版）。
     * 何らかの値を与え、null の場合はこの値を返す。
     * @param <O> 処理対象
     * @param <R> 戻り値
     * @param obj 実行や取得等の処理対象。
     * @param arg 引数。
     * @param val 代替値
     * @param getter ゲッター処理
     * @return ゲッター処理結果。or 引数の値
     */
    public static <O, T, R> R nonNullGetObj(O obj, T arg, R val, BiFunction<O, T, R> getter)
    {
        return (Objects.isNull(obj)) ? val : getter.apply(obj, arg);
    }
    /**
     * NonNull の場合のみ取得を行う（int版）。
     * 何らかの値を与え、null の場合はこの値を返す。
     * @param <O> 処理対象
     * @param obj 実行や取得等の処理対象。
     * @param val 代替値
     * @param getter ゲッター処理
     * @return ゲッター処理結果。or 引数の値
     */
    public static <O> int nonNullGetInt(O obj, int val, ToIntFunction<O> getter)
    {
        return (Objects.isNull(obj)) ? val : getter.applyAsInt(obj);
    }
    /**
     * NonNull の場合のみ取得を行う（int/引数あり版）。
     * 何らかの値を与え、null の場合はこの値を返す。
     * @param <O> 処理対象
     * @param <T> 引数の型
     * @param obj 実行や取得等の処理対象。
     * @param arg 引数。
     * @param val 代替値
     * @param getter ゲッター処理
     * @return ゲッター処理結果。or 引数の値
     */
    public static <O, T> int nonNullGetInt(O obj, T arg, int val, ToIntBiFunction<O, T> getter)
    {
        return (Objects.isNull(obj)) ? val : getter.applyAsInt(obj, arg);
    }
    /**
     * NonNull の場合のみ取得を行う（long版）。
     * 何らかの値を与え、null の場合はこの値を返す。
     * @param <O> 処理対象
     * @param obj 実行や取得等の処理対象。
     * @param val 代替値
     * @param getter ゲッター処理
     * @return ゲッター処理結果。or 引数の値
     */
    public static <O> long nonNullGetLong(O obj, long val, ToLongFunction<O> getter)
    {
        return (Objects.isNull(obj)) ? val : getter.applyAsLong(obj);
    }
    /**
     * NonNull の場合のみ取得を行う（long/引数あり版）。
     * 何らかの値を与え、null の場合はこの値を返す。
     * @param <O> 処理対象
     * @param <T> 引数の型
     * @param obj 実行や取得等の処理対象。
     * @param arg 引数。
     * @param val 代替値
     * @param getter ゲッター処理
     * @return ゲッター処理結果。or 引数の値
     */
    public static <O, T> long nonNullGetLong(O obj, T arg, long val, ToLongBiFunction<O, T> getter)
    {
        return (Objects.isNull(obj)) ? val : getter.applyAsLong(obj, arg);
    }
    /**
     * NonNull の場合のみ取得を行う（double版）。
     * 何らかの値を与え、null の場合はこの値を返す。
     * @param <O> 処理対象
     * @param obj 実行や取得等の処理対象。
     * @param val 代替値
     * @param getter ゲッター処理
     * @return ゲッター処理結果。or 引数の値
     */
    public static <O> double nonNullGetDouble(O obj, double val, ToDoubleFunction<O> getter)
    {
        return (Objects.isNull(obj)) ? val : getter.applyAsDouble(obj);
    }
    /**
     * NonNull の場合のみ取得を行う（double/引数あり版）。
     * 何らかの値を与え、null の場合はこの値を返す。
     * @param <O> 処理対象
     * @param <T> 引数の型
     * @param obj 実行や取得等の処理対象。
     * @param arg 引数。
     * @param val 代替値
     * @param getter ゲッター処理
     * @return ゲッター処理結果。or 引数の値
     */
    public static <O, T> double nonNullGetDouble(O obj, T arg, double val, ToDoubleBiFunction<O, T> getter)
    {
        return (Objects.isNull(obj)) ? val : getter.applyAsDouble(obj, arg);
    }

    /**
     * フィールド値取得。
     * @param <V> フィールドの型
     * @param obj インスタンス
     * @param clazz クラス
     * @param fieldName フィールド名
     * @return フィールドの値
     */
    @SuppressWarnings("unchecked")
    public static <V> V getf(Object obj, Class<?> clazz, String fieldName)
    {
        Field f = null;
        try {
            f = getField(clazz, fieldName);
            // setAccessible is reset to false in finally, even when get() fails.
            f.setAccessible(true);
            return (V)f.get(obj);
        } catch (Exception e) {
            throw new RuntimeException("%s: Failed to get field value".formatted(fieldName), e);
        } finally {
            if (Objects.nonNull(f)) {
                f.setAccessible(false);
            }
        }
    }
    /**
     * フィールド値設定。
     * @param obj インスタンス
     * @param clazz クラス
     * @param fieldName フィールド名
     * @param value フィールドの値
     */
    public static void setf(Object obj, Class<?> clazz, String fieldName, Object value)
    {
        Field f = null;
        try {
            f = getField(clazz, fieldName);
            f.setAccessible(true);
            f.set(obj, value);
        } catch (Exception e) {
            throw new RuntimeException("%s: Failed to set field value".formatted(fieldName), e);
        } finally {
            if (Objects.nonNull(f)) {
                f.setAccessible(false);
            }
        }
    }
    /**
     * フィールド取得。
     * @param clazz クラス
     * @param fieldName フィールド名
     * @return フィールド
     */
    private static Field getField(Class<?> clazz, String fieldName)
    {
        try {
            // Only fields declared directly on clazz are found. Inherited fields cause an
            // exception.
            return clazz.getDeclaredField(fieldName);
        } catch (Exception e) {
            throw new RuntimeException("%s: Failed to get field object".formatted(fieldName), e);
        }
    }

    /**
     * 安全な dispose 処理。
     * 与えられたオブジェクトが NonNull の場合のみ dispose を実行する。
     * 最後に null を返す。
     *
     * @param <T> 対象となるオブジェクトの型
     * @param obj 対象オブジェクト
     * @return 常に null
     */
    public static <T extends Disposable> T dispose(T obj)
    {
        if (Objects.nonNull(obj)) {
            obj.dispose();
        }
        // The caller assigns the result back, for example x = dispose(x), so the reference is
        // cleared.
        return null;
    }

    /**
     * 飽和処理。
     * @param val 入力
     * @param min 最小値
     * @param max 最大値
     * @return 入力が min ～ max の範囲に収まる。
     */
    public static short saturation(short val, short min, short max)
    {
        // If min > max, the result is always max.
        return (short)Math.min(max, Math.max(min, val));
    }

    /**
     * 飽和処理。
     * @param val 入力
     * @param min 最小値
     * @param max 最大値
     * @return 入力が min ～ max の範囲に収まる。
     */
    public static int saturation(int val, int min, int max)
    {
        return Math.min(max, Math.max(min, val));
    }

    /**
     * 飽和処理。
     * @param val 入力
     * @param min 最小値
     * @param max 最大値
     * @return 入力が min ～ max の範囲に収まる。
     */
    public static float saturation(float val, float min, float max)
    {
        return Math.min(max, Math.max(min, val));
    }

    /**
     * 飽和処理。
     * @param val 入力
     * @param min 最小値
     * @param max 最大値
     * @return 入力が min ～ max の範囲に収まる。
     */
    public static double saturation(double val, double min, double max)
    {
        return Math.min(max, Math.max(min, val));
    }

    /**
     * 分割された完全パスであるか判定する。
     * @param completelyPath 完全パス
     * @return 分割されている場合 true。
     */
    public static boolean isSplittedPath(String completelyPath)
    {
        return completelyPath.indexOf('?') != -1;
    }

    /**
     * 完全パスを２つのパスに分割する。
     * 分割区切り文字は ? である。
     * パターンは次の通り。
     * <ul>
     * <li>"archive-path?content-path" これは archive-path と content-path に分割する。
     * <li>"no-delimiter" これは親パスとファイル名に分割する。親パスが無い場合はカレントディレクトリ（user.dir）とパス全体とする。
     * <li>"?content-path" エラー（No archive）。
     * <li>"archive-path?" エラー（No content）。
     * </ul>
     * @param completelyPath 完全パス
     * @return 分割後の [0] ... archive-path, [1] ... content-path
     */
    public static Path[] splitCompletelyPath(String completelyPath)
    {
        int delim = completelyPath.indexOf('?');
        if (delim == -1) {
            Path fullPath = Path.of(completelyPath);
            Path parent = fullPath.getParent();
            if (Objects.isNull(parent)) {
                // 親がなければカレントディレクトリを親とみなす
                return new Path[] { Path.of(System.getProperty("user.dir")), fullPath };
            } else {
                return new Path[] { parent, fullPath.getFileName() };
            }
        }

        if (delim == 0) {
            throw new InvalidPathException(completelyPath, "No archive", 0);
        }
        // A '?' as the last character leaves the content empty.
        if (delim + 1 >= completelyPath.length()) {
            throw new InvalidPathException(completelyPath, "No content", delim);
        }

        var archivePath = Path.of(completelyPath.substring(0, delim));
        var contentPath = Path.of(completelyPath.substring(delim + 1));

        return new Path[] { archivePath, contentPath };
    }

    /**
     * 完全パスを構成する。
     * （archivePath が空の場合は区切り文字 ? は付加されない。）
     * @param archivePath アーカイブパス
     * @param contentPath コンテンツパス
     * @return 完全パス
     */
    public static String makeCompletelyPath(Path archivePath, Path contentPath)
    {
        var archiveStr = archivePath.toString();
        var contentStr = contentPath.toString();

        if (contentStr.isEmpty()) {
            throw new IllegalArgumentException("No content path");
        }
        if (archiveStr.isEmpty()) {
            // アーカイブパスが空の場合はカレントディレクトリを基準にしたパスとする。
            var currentPath = Path.of(System.getProperty("user.dir"));
            // Without an archive, the content path is resolved against user.dir; an absolute
            // content path stays as it is. No '?' is added, which matches the no-delimiter branch
            // of splitCompletelyPath.
            return currentPath.resolve(contentStr).toString();
        }
        return "%s?%s".formatted(archiveStr, contentStr);
    }

    /**
     * MD5 ハッシュ文字列生成。
     * @param input 入力データ
     * @return MD5ハッシュ文字列
     */
    public static String generateMd5(byte[] input)
    {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return byteArrayToString(md5.digest(input), false);
        } catch (NoSuchAlgorithmException e) {
            // Can not occur.
        }
        return "";
    }

    /**
     * SHA-256 ハッシュ文字列生成。
     * @param input 入力データ
     * @return SHA-256ハッシュ文字列
     */
    public static String generateSha256(byte[] input)
    {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            return byteArrayToString(sha256.digest(input), false);
        } catch (NoSuchAlgorithmException e) {
            // Can not occur.
        }
        return "";
    }

    /** 小文字のアルファベット/数値 HEX。 */
    private static final char[] ALNUM_LC = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'a', 'b', 'c', 'd', 'e', 'f' };

    /** 大文字のアルファベット/数値 HEX。 */
    private static final char[] ALNUM_UC = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F' };
}
