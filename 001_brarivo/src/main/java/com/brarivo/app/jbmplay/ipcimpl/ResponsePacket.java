package com.brarivo.app.jbmplay.ipcimpl;

import com.brarivo.lib.ipc.IpcException;
import com.brarivo.lib.ipc.IpcPacket;

import org.json.JSONObject;

/**
 * リクエストに対するレスポンスパケット。
 */
public class ResponsePacket extends IpcPacket {
    /** リクエストの処理結果 */
    private ResponseCode mResult;
    /** 詳細テキスト */
    private String mDetail;

    /**
     * INTERNAL ONLY.
     *
     * パケットタイプを指定せずに作成する、ただし初期化は行わない。
     * IPCサーバー側からIPCクライアントとして受信するときに使用する。
     */
    public ResponsePacket() {
    }

    /**
     * コンテンツの各メンバーを指定して作成し、初期化する。
     *
     * @param respCode リクエストの処理結果
     * @param detail 詳細テキスト
     */
    public ResponsePacket(ResponseCode respCode, String detail) {
        // The result is sent as the constant name so that valueOf can restore it. Renaming a
        // ResponseCode constant changes what goes over the wire.
        var content = new JSONObject()
                .put("result", respCode.name())
                .put("detail", detail);

        initializePacket(AppPacketType.RESPONSE.name(), content);
    }

    /**
     * リクエストの処理が成功したか否かを取得する。
     *
     * @return リクエストに対して成功した場合は true, 失敗した場合は false を返す。
     * @see ResponseCode#isSuccess()
     */
    public boolean isSuccess() {
        // mResult is assigned only in decodeContent. If that has not run, this throws
        // NullPointerException.
        return mResult.isSuccess();
    }

    /**
     * リクエストの処理が失敗したか否かを取得する。
     *
     * @return リクエストに対して失敗した場合は true, 成功した場合は false を返す。
     * @see ResponseCode#isFail()
     */
    public boolean isFail() {
        return mResult.isFail();
    }

    /**
     * レスポンスコードを取得する。
     *
     * @return レスポンスコードを返す。
     */
    public ResponseCode getResult() {
        return mResult;
    }

    /**
     * 詳細テキストを取得する。
     *
     * @return 詳細テキストを返す。
     */
    public String getDetail() {
        return mDetail;
    }

    @Override
    protected void decodeContent(JSONObject content) throws IpcException {
        // valueOf throws IllegalArgumentException on an unknown name. A missing detail does not
        // throw, unlike result.
        mResult = ResponseCode.valueOf(mContent.getString("result"));
        mDetail = mContent.optString("detail");
    }
}
