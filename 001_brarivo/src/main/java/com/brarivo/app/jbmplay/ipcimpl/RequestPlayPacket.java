package com.brarivo.app.jbmplay.ipcimpl;

import com.brarivo.lib.ipc.IpcPacket;

import org.json.JSONObject;

/**
 * 譜面プレイ（再生、シーク）リクエストパケット。
 */
public class RequestPlayPacket extends IpcPacket {
    /** 楽曲（BMS）ファイルの絶対パス */
    private String mPath;
    /** 開始位置（小節数 or 時間） */
    private double mPosition;
    /** 開始位置が小節数の場合に true, 時間の場合に false */
    private boolean mIsMeasure;

    /**
     * INTERNAL ONLY.
     *
     * パケットタイプを指定せずに作成する、ただし初期化は行わない。
     * IPCサーバー側からIPCクライアントとして受信するときに使用する。
     */
    public RequestPlayPacket() {
    }

    /**
     * 再生リクエストパケットを作成して初期化する。
     *
     * @param path 楽曲（BMS）ファイルの絶対パス
     * @param position 開始位置（小節数 or 時間）
     * @param isMeasure 小節数指定にする場合は true, 時間指定にする場合は false
     */
    public RequestPlayPacket(String path, double position, boolean isMeasure) {
        // The keys must match decodeContent. org.json drops a key whose value is null, so a null
        // path leaves "path" out and decoding then throws.
        var content = new JSONObject()
                .put("path", path)
                .put("position", position)
                .put("isMeasure", isMeasure);

        initializePacket(AppPacketType.REQUEST_PLAY.name(), content);
    }

    /**
     * 楽曲（BMS）ファイルの絶対パスを取得する。
     *
     * @return 楽曲（BMS）ファイルの絶対パスを返す。
     */
    public String getPath() {
        return mPath;
    }

    /**
     * 再生開始位置を取得する。
     * 
     * <p>
     * isMeasurePosition() で、小節数指定か、時間指定かが判定できる。
     * </p>
     *
     * @return 再生開始位置を返す。
     * @see RequestPlayPacket#isMeasurePosition()
     * @see RequestPlayPacket#isTimePosition()
     */
    public double getPosition() {
        return mPosition;
    }

    /**
     * 開始位置の種別が小節数か否かを取得する。
     *
     * @return 小節数指定の場合は true, 時間指定の場合は false を返す。
     * @see RequestPlayPacket#isTimePosition()
     * @see RequestPlayPacket#getPosition()
     */
    public boolean isMeasurePosition() {
        return mIsMeasure;
    }

    /**
     * 開始位置の種別が時間指定か否かを取得する。
     *
     * @return 時間指定の場合は true, 小節数指定の場合は false を返す。
     * @see RequestPlayPacket#isMeasurePosition()
     * @see RequestPlayPacket#getPosition()
     */
    public boolean isTimePosition() {
        // This is always the opposite of isMeasurePosition(). The position counts measures when
        // that is true and time otherwise.
        return !mIsMeasure;
    }

    @Override
    protected void decodeContent(JSONObject content) {
        mPath = content.getString("path");
        // isMeasure decides how position is read, e.g. 12.0 with isMeasure true means measure 12.
        // All three keys are required, and each getter throws JSONException if its key is missing.
        mPosition = content.getDouble("position");
        mIsMeasure = content.getBoolean("isMeasure");
    }
}
