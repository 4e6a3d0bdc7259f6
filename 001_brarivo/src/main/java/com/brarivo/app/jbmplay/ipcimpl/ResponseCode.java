package com.brarivo.app.jbmplay.ipcimpl;

/**
 * リクエストに対するレスポンスコード。
 */
public enum ResponseCode {
    /** リクエストに対して成功（正常に終了した） */
    OK,
    /** リクエストが不正 */
    BAD_REQUEST,
    /** リクエストに対して失敗 */
    FAIL;

    /**
     * 正常に終了したか否かを取得する。
     *
     * @return 正常に終了したコードの場合は true, それ以外は false を返す。
     */
    public boolean isSuccess() {
        return this == OK;
    }

    /**
     * 失敗したか否かを取得する。
     *
     * @return 失敗を表すコードの場合は true, それ以外は false を返す。
     */
    public boolean isFail() {
        // This is the exact negation of isSuccess(), so BAD_REQUEST and FAIL both count as
        // failure.
        return this != OK;
    }
}
