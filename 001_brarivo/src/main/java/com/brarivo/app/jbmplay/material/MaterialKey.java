/*
 * Identifies a material by the pair of its archive path and requested path, while also carrying
 * the path actually read and the archive itself. equals, hashCode and compareTo use only the
 * archive path and the original path, so keys that differ only in the actual file are equal. The
 * archive can be handed out once through drainArchive.
 */
package com.brarivo.app.jbmplay.material;

import com.brarivo.lib.archive.Archive;

import java.io.File;
import java.nio.file.Path;
import java.util.Objects;

/**
 * マテリアルを示す検索キー。
 * 
 * <p>親アーカイブのパスと素材ファイルのパスの組み合わせで素材を識別する。</p>
 */
public class MaterialKey implements Comparable<MaterialKey> {
    /** 親アーカイブのパス。 */
    private Path mArchivePath;

    /** 素材ファイルのパス。 */
    private Path mOriginalPath;

    /** 実ファイルパス。 {@link #mOriginalPath} と異なる場合あり。 */
    private Path mActualPath;

    /** アーカイブ。{@link #drainArchive()}メソッド呼び出し後にnullとなるので注意。 */
    private Archive mArchive;

    /**
     * 原ファイルパスと同じ実ファイルパスを持つインスタンスを構築する。
     * 
     * @param archive 親アーカイブ。
     * @param path 素材パス。
     */
    public MaterialKey(Archive archive, Path path) {
        this(archive, path, null);
    }

    /**
     * すべてを指定して構築する。
     * 
     * @param archive 親アーカイブ。
     * @param path 素材パス。
     * @param actualFileName 実ファイル名(ディレクトリパスなし)。省略時はnull。
     */
    public MaterialKey(Archive archive, Path path, String actualFileName) {
        mArchive = archive;
        // The archive's path is copied now, so identity keeps working after the archive is
        // drained; a null archive fails here with NullPointerException.
        mArchivePath = archive.getPath();
        mOriginalPath = path;
        // actualFileName replaces only the last name element: path bg/a.bmp with a.png gives
        // bg/a.png.
        mActualPath = Objects.isNull(actualFileName) ? path : path.resolveSibling(actualFileName);
    }

    /**
     * 原ファイルパスを取得する。
     * 
     * <p>コンストラクタでactualFileNameを指定した場合は、
     * {@link #getActualPath()}で取得したパスとは異なる場合がある。</p>
     * 
     * @return 原ファイルパス。
     */
    public Path getOriginalPath() {
        return mOriginalPath;
    }

    /**
     * 実ファイルのパスを取得する。
     * 
     * <p>コンストラクタでactualFileNameを指定しなかった場合は、
     * {@link #getOriginalPath()}で取得したものと同じパスとなる。</p>
     * 
     * @return 実ファイルのパス。
     */
    public Path getActualPath() {
        return mActualPath;
    }

    /**
     * アーカイブを排出する。
     * 
     * <p>アーカイブの所有権をこのインスタンスから解放する。
     * 本メソッドにより得たアーカイブの所有権は別の場所において適切に管理されること。</p>
     * 
     * <p>2回目以降の呼び出しではnullを返す。</p>
     * 
     * @return 親アーカイブ。
     */
    public Archive drainArchive() {
        var archive = mArchive;
        mArchive = null;
        return archive;
    }

    @Override
    public int compareTo(MaterialKey o) {
        var c = mArchivePath.compareTo(o.mArchivePath);
        // Orders by archive path first, then by original path.
        return (c == 0) ? mOriginalPath.compareTo(o.mOriginalPath) : c;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mArchivePath, mOriginalPath);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MaterialKey mk) {
            if (mk == this) {
                return mOriginalPath.equals(mk.mOriginalPath);
            } else {
                return mArchivePath.equals(mk.mArchivePath) && mOriginalPath.equals(mk.mOriginalPath);
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints the actual path, so two equal keys can print differently.
        return "%s%c%s".formatted(mArchivePath, File.separatorChar, mActualPath);
    }
}
