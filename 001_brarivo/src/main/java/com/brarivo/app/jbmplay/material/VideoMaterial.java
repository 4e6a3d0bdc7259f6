/*
 * Hands the video file's bytes, together with a new VideoMaterialFrame, to VideoReader.
 */
package com.brarivo.app.jbmplay.material;

import com.brarivo.app.jbmplay.avio.VideoReader;

import java.io.IOException;

/**
 * 動画。
 */
public class VideoMaterial extends VideoReader<VideoMaterialFrame> {
    /**
     * 動画を構築する。
     * 
     * @param videoBytes 動画ファイルのバイト配列。
     * @throws IOException 動画の読み込みに失敗した場合。
     */
    public VideoMaterial(byte[] videoBytes) throws IOException {
        super(videoBytes, new VideoMaterialFrame());
    }

}
