/*
 * Extends the BMS header with data the app fills in after loading: the input source, file size and
 * time, hashes, text encoding, sound object counts, stage, banner and background images with
 * load-error flags, the chosen preview, video placement, and sound and image maps keyed by
 * integer. Callers set the public fields directly. hasVideo needs both a nonzero videoIndex and a
 * loaded video. unload closes the video and resets most fields. The sound counts, BPM occupancy,
 * control-flow flag, image error flags and actualPreview keep their values.
 */
package com.brarivo.app.jbmplay.content;

import com.brarivo.app.jbmplay.material.ImageMaterial;
import com.brarivo.app.jbmplay.material.SoundMaterial;
import com.brarivo.app.jbmplay.material.VideoMaterial;
import com.brarivo.app.jbmplay.util.Util;
import com.brarivo.lib.archive.Archive;
import com.brarivo.lib.bms.BmsContent;
import com.brarivo.lib.bms.bemusic.BeMusicHeader;

import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;

/**
 * アプリケーション用 BMSデータ拡張実装
 */
public class AppImplMeta extends BeMusicHeader {
    /** 入力元アーカイブ */
    public Archive inputArchive;

    /** 入力元ファイルパス */
    public Path inputPath;

    /** ファイルサイズ */
    public long fileSize;

    /** ファイル最終更新日時 */
    public long lastModified;

    /** BMSファイルハッシュ値 */
    public String hashBms;

    /** 音声ハッシュ値 */
    public String hashAudio;

    /** MD5(HEX) */
    public String hashMd5;

    /** SHA-256(HEX) */
    public String hashSha256;

    /** キャラクタセット名 */
    public String charsetName;

    /** BOM付きかどうか */
    public boolean hasBom;

    /** 音声データ無し音声オブジェクト数 */
    public int numNoSound;

    /** 音声データあり音声オブジェクト数 */
    public int numHasSound;

    /** メインBPM占有率 */
    public double primaryBpmOccupancy;

    /** 制御フローあり */
    public boolean hasCtrlFlow;

    /** STAGEFILE画像 (未設定の場合 null) */
    public ImageMaterial stagefileImage;

    /** stagefileのロードでエラーが発生した */
    public boolean stagefileError;

    /** バナー画像 (未設定の場合 null) */
    public ImageMaterial bannerImage;

    /** bannerのロードでエラーが発生した */
    public boolean bannerError;

    /** 背景BMP画像 (未設定の場合 null) */
    public ImageMaterial backbmpImage;

    /** backbmpのロードでエラーが発生した */
    public boolean backbmpError;

    /** 実際に使用するプレビュー */
    public String actualPreview;

    /** Script内動画オブジェクトID (未指定 0) */
    public int videoIndex;

    /** 動画表示位置の上端 */
    public double videoTopPos;

    /** 動画リソース (動画を使用しない場合 null) */
    public VideoMaterial video;

    /** サウンドリソース */
    public Map<Integer, SoundMaterial> sounds;

    /** イメージリソース */
    public Map<Integer, ImageMaterial> images;

    /**
     * @see com.brarivo.lib.bms.bemusic.BeMusicHeader#onCreate(com.brarivo.lib.bms.BmsContent, int)
     */
    @Override
    protected void onCreate(BmsContent content, int flags) {
        // 独自実装は無し
    }

    /**
     * 動画が登録されているかどうかを取得する。
     *
     * @return 動画が登録されているならtrue
     */
    public boolean hasVideo() {
        // Both conditions must hold. A video object with videoIndex 0 counts as no video, and so
        // does a nonzero index with a null video.
        return videoIndex != 0 && Objects.nonNull(video);
    }

    /**
     * BMSデータを非ロード状態にする。
     * <p>動画を必要に応じてクローズし、保持しているデータを破棄する。</p>
     *
     * @return null
     */
    public AppImplMeta unload() {
        // The close must come before video is set to null further down, or the open video could no
        // longer be reached.
        Util.closeIfNeeded(video);
        inputArchive = null;
        inputPath = null;
        fileSize = 0;
        lastModified = 0;
        hashBms = null;
        hashAudio = null;
        hashMd5 = null;
        hashSha256 = null;
        charsetName = null;
        hasBom = false;
        // Images are only dereferenced here. Unlike the video, they are not closed.
        stagefileImage = null;
        bannerImage = null;
        backbmpImage = null;
        // With videoIndex back at 0, hasVideo returns false even if a video is assigned again
        // later without an index.
        videoIndex = 0;
        videoTopPos = 0;
        video = null;
        sounds = null;
        images = null;
        // Returning null lets a caller clear its own reference in the same statement, for example
        // meta = meta.unload().
        return null;
    }
}
