/*
 * Serves one connected IPC client on a thread of its own. start launches sessionMain, which reads
 * requests through REQUEST_RESOLVER, passes each to the session callback and writes back any
 * response the callback returns. When the loop ends, the session closes the client, calls
 * onSessionClosed, and clears mThread under mLock with notifyAll. stop interrupts that thread and
 * waits on mLock until mThread is null, so the shared mThread field also serves as the flag that
 * shows whether the session is running.
 */
package com.brarivo.app.jbmplay.main;

import com.brarivo.app.jbmplay.ipcimpl.AppPacketType;
import com.brarivo.app.jbmplay.ipcimpl.ResponseCode;
import com.brarivo.app.jbmplay.ipcimpl.ResponsePacket;
import com.brarivo.lib.ipc.InvalidPacketException;
import com.brarivo.lib.ipc.IpcClient;
import com.brarivo.lib.ipc.IpcPacket;
import com.brarivo.lib.logger.Log;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.Objects;

/**
 * クライアントのセッションを管理する。
 */
public class ClientSession {
    /** スレッド名のベース文字列 */
    private static final String THREAD_NAME_BASE = "session";

    /** セッション番号 */
    private Long mSessionNumber;
    /** 外部に公開しない前提で使用するIPCクライアント */
    private IpcClient mIpcClient;
    /** {@link MainServer.SessionCallback}インスタンス */
    private MainServer.SessionCallback mCallback;
    /** スレッド */
    private Thread mThread;
    /** クリティカルセクションロック */
    private Object mLock = new Object();

    /**
     * コンストラクタ。
     *
     * @param sessionNumber セッション番号
     * @param ipcClient IPCクライアントインスタンス
     * @param callback {@link MainServer.SessionCallback}インスタンス
     */
    ClientSession(Long sessionNumber, IpcClient ipcClient,
            MainServer.SessionCallback callback) {
        // セッション状態を設定する
        mSessionNumber = sessionNumber;
        mIpcClient = ipcClient;
        mCallback = callback;
    }

    /**
     * セッション番号を取得する。
     *
     * @return セッション番号を返す。
     */
    Long getSessionNumber() {
        return mSessionNumber;
    }

    /**
     * セッションを開始する。
     */
    void start() {
        Log.start("sessionNumber=%d", mSessionNumber);

        // セッションスレッドを起動する
        String threadName = "%s-%d".formatted(THREAD_NAME_BASE, mSessionNumber);
        // Session number 3 gives the thread name "session-3". mThread is assigned before start so
        // that stop can find the thread.
        mThread = new Thread(this::sessionMain, threadName);
        mThread.start();

        Log.end();
    }

    /**
     * セッションを停止する。
     */
    void stop() {
        Log.start();

        // 現在のスレッド参照を退避する
        Thread thread = mThread;

        // The thread reference is read before the lock is taken, so for a session that has already
        // finished and cleared mThread, stop returns at once.
        synchronized (mLock) {
            // スレッドがnullならスレッドは既に停止済で後処理も完了しているので、何もせずに戻る
            if (Objects.isNull(thread)) {
                Log.end("Already stopped");
                return;
            }

            try {
                Log.start("Stopping...");
                // The interrupt ends sessionMain through its loop condition or its interrupt
                // catch. wait then releases the lock until that thread has cleared mThread.
                thread.interrupt();
                // After each wake-up the field, not the local copy, is rechecked, so a spurious
                // wake-up goes back into wait.
                while (Objects.nonNull(mThread)) {
                    mLock.wait();
                }
            } catch (InterruptedException e) {
                // 必ず成功する前提なので無視する
            } finally {
                Log.end("Stopped");
                // mThread is cleared here as well, so an interrupted wait still leaves the session
                // marked as stopped.
                mThread = null;
            }
        }
    }

    /**
     * セッションのメインループ、セッションのスレッドで実行される。
     * まずクライアントからのリクエストを受け付けて、セッションにパケットを配送する。
     * 次に受信したパケットが返すべき応答データなら、応答をクライアントへ送信する。
     * これをループして次々にクライアントのリクエストを処理する。
     * エラーなどで (IO、処理など) 処理継続できなければ、ループを中断する。
     * 最後にセッションに終了を通知して、IPCクライアントオブジェクトを解放する。
     */
    private void sessionMain() {
        Log.start();

        // スレッドごと異常切断されることがあるので、必ずフィナリゼーションを行う
        while (!Thread.currentThread().isInterrupted()) {
            // Only the two continue statements keep the loop running, and they are reached only
            // after a response or a BAD_REQUEST reply has been sent; every other path reaches the
            // trailing break.
            try {
                // クライアントからのリクエストを受信して処理する
                var request = mIpcClient.receive(AppPacketType.REQUEST_RESOLVER);
                // A null request is taken to mean that the client disconnected.
                if (Objects.isNull(request)) {
                    // 切断された場合はパケット自体が帰ってこない、セッション継続はできないため中断
                    Log.debug("Disconnected by client");
                    break;
                }

                // コールバックメソッドでクライアントからのリクエストを処理する
                var response = mCallback.onRequestReceived(this, request);
                if (Objects.nonNull(response)) {
                    // パケットを返す場合はセッションを継続させるためループ継続
                    try {
                        mIpcClient.send(response);
                        continue;
                    } catch (IOException e) {
                        Log.warn("Failed to send response: %s", e.getMessage());

                        // パケット書き出しが失敗したときは、セッションの継続はできないため中断
                        break;
                    }
                }

                // 通常パケットのレスポンスがない場合は処理するのみでクライアントにパケットは返さないため、ループ継続
            } catch (InvalidPacketException e) {
                // リクエストが不正だった場合はセッションはそのまま継続できるため、ループ継続
                try {
                    String msg = "Received invalid packet: %s".formatted(e.getMessage());
                    Log.warn(msg);
                    // An invalid packet is answered with BAD_REQUEST carrying the logged message,
                    // and the session keeps reading.
                    mIpcClient.send(new ResponsePacket(ResponseCode.BAD_REQUEST, msg));
                    continue;
                } catch (IOException ex) {
                    Log.warn("Failed to send packet: %s", ex.getMessage());
                }
            } catch (ClosedByInterruptException | InterruptedException e) {
                // サーバーからの割り込みによる切断なので、セッション即終了
                Log.debug("Interrupted by server");
            } catch (IOException e) {
                // 管理外の I/O エラーなので、ログ出しして終了
                Log.stackTrace("Un-expected session I/O error", e);
            } catch (Exception e) {
                Log.stackTrace("BUG!! Un-exptected error", e);
            }

            // 何らかのエラーによる切断か例外異常なのでループを中断する
            break;
        }

        // 以下、セッション終了処理

        try {
            // 同じセッションを再度利用する可能性はないので即closeして問題ない
            Log.debug("IPC client closing...");
            // Exceptions from close are swallowed, and the finally below still runs.
            mIpcClient.close();
            Log.debug("IPC client closed");
        } catch (Exception e) {
            // いくつか例外が発生することもあるが、セッションが終わっていればそれでよい
        } finally {
            mIpcClient = null;
            // onSessionClosed runs after the client has been closed and nulled but before mThread
            // is cleared, so a concurrent stop call has not yet returned while the callback runs.
            mCallback.onSessionClosed(this);
        }

        // スレッド終了フラグを立てる
        synchronized (mLock) {
            mThread = null;
            // notifyAll wakes any stop call blocked in mLock.wait, which then sees mThread as null
            // and returns.
            mLock.notifyAll();
        }

        Log.end();
    }
}
