/*
 * Static helpers for the analyser. They turn bytes into hex text, find a file in an Archive under
 * alternative extensions, and compress text into gzip encoded as Base64.
 */
package com.brarivo.app.bmsanalysis.util;

import com.brarivo.lib.archive.Archive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Objects;
import java.util.zip.GZIPOutputStream;

/**
 * 解析処理の汎用機能。
 */
public class Util {
    private Util() {
    }

    /**
     * バイト配列を16進文字列にする。
     * @param bytes バイト配列
     * @param upperCase 英字を大文字にする場合 true
     * @return 16進文字列 (1バイトにつき2文字)
     */
    public static String byteArrayToString(byte[] bytes, boolean upperCase) {
        var hex = HexFormat.of();
        // HexFormat.of() writes lower case, so the bytes 0x0A 0xFF give "0aff", or "0AFF" when
        // upperCase is true.
        return (upperCase ? hex.withUpperCase() : hex).formatHex(bytes);
    }

    /**
     * 入力元に実在するファイルの名前を取得する。
     * <p>filePath そのものが無ければ、同じ名前で拡張子だけを exts の順に替えて探す。
     * 返すのはファイル名の部分だけ (フォルダは filePath と同じ)。</p>
     * @param archive 入力元
     * @param filePath 入力元のルートからのファイルパス
     * @param exts 替えて探す拡張子 (ドット無し)
     * @return 実在するファイルの名前。見つからない場合は null
     */
    public static String getActuallyExistsFileName(Archive archive, Path filePath, Collection<String> exts) {
        var fileName = filePath.getFileName();
        // A path with no name element, such as a root, has nothing to look up.
        if (Objects.isNull(fileName)) {
            return null;
        }
        if (exists(archive, filePath)) {
            return fileName.toString();
        }
        var name = fileName.toString();
        var posDot = name.lastIndexOf('.');
        // The test posDot > 0 keeps a leading-dot name such as ".bga" whole. For example, "bg.bmp"
        // with exts [png, jpg] tries "bg.png" and then "bg.jpg" in the same folder, and returns
        // the first one found.
        var baseName = (posDot > 0) ? name.substring(0, posDot) : name;
        for (var ext : exts) {
            var candidate = String.format("%s.%s", baseName, ext);
            if (exists(archive, filePath.resolveSibling(candidate))) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean exists(Archive archive, Path path) {
        var entry = archive.getEntry(path);
        return Objects.nonNull(entry) && entry.isContent();
    }

    /**
     * 文字列を圧縮する (UTF-8 を gzip で圧縮し Base64 にする)。
     * @param src 元の文字列
     * @return 圧縮した文字列。元が空文字列なら空文字列
     */
    public static String compressString(String src) {
        // Empty input skips gzip, whose header alone would make the output non-empty.
        if (src.isEmpty()) {
            return "";
        }
        var baos = new ByteArrayOutputStream(1024);
        // Closing the gzip stream writes its trailer, so toByteArray must run after the try block
        // or the data would be cut short.
        try (var gzos = new GZIPOutputStream(baos)) {
            gzos.write(src.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // メモリ上の書き込みなので起こらない
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }
}
