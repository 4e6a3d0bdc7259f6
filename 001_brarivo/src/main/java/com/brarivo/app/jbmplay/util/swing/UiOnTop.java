/*
 * Shows a window built by a subclass above other windows by parenting it on an invisible,
 * always-on-top, zero-size dialog, then passes the subclass's result to the callback. show takes
 * the single permit of a semaphore, and the Swing event thread releases it after the callback. A
 * second show call therefore waits for the previous one, and showAndWait blocks until its own
 * window finishes.
 */
package com.brarivo.app.jbmplay.util.swing;

import com.brarivo.lib.util.Disposable;

import java.awt.Frame;
import java.awt.Window;
import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public abstract class UiOnTop<CBT> implements Disposable {

	private Consumer<CBT> mCallback;

	private JDialog mDummy = null;

	private Semaphore mSemaphore = new Semaphore(1);

	protected UiOnTop(Consumer<CBT> callback) {
		this.mCallback = callback;
	}

	/**
	 * 表示.
	 * <p>
	 * 上に表示されている間は次の処理に進まない(スレッドが待機する)
	 * <p>
	 * Swing UIスレッドを占有するので実行には注意.
	 */
	public void showAndWait() {
		show();
		// Acquiring again waits for the release made after the callback, then returns the permit;
		// on the Swing event thread this would block the thread that must perform that release.
		this.mSemaphore.acquireUninterruptibly();
		this.mSemaphore.release();
	}

	/**
	 * 表示.
	 * <p>
	 * 上に表示されるだけで次の処理に進む(非同期処理)
	 */
	public void show() {
		this.mSemaphore.acquireUninterruptibly();

		// Swing UIスレッド上で別のタスクとして実行.
		SwingUtilities.invokeLater(() -> {

			// アプリウィンドウの上に表示させるためダミーのDialogを作成
			this.mDummy = new JDialog((Frame) null, false);
			this.mDummy.setUndecorated(true);
			this.mDummy.setAlwaysOnTop(true);
			this.mDummy.setOpacity(0f); // 透明化することで見えないようにする
			this.mDummy.setSize(0, 0);
			this.mDummy.setLocationRelativeTo(null);
			this.mDummy.setVisible(true);

			// ダミーDialogを親として本体を表示し、ユーザ応答後に後処理を行うタスクを生成.
			SwingUtilities.invokeLater(() -> {
				CBT cbData = onShow(this.mDummy);
				if (Objects.nonNull(this.mDummy)) {
					this.mDummy.dispose();
					this.mDummy = null;
				}

				// コールバックがあれば実行し、待機を解除する.
				if (Objects.nonNull(this.mCallback)) {
					this.mCallback.accept(cbData);
				}
				this.mSemaphore.release();
			});

		});
	}

	@Override
	public void dispose() {
		if (Objects.nonNull(this.mDummy)) {
			SwingUtilities.invokeLater(() -> {
				// Checked again on the event thread, because the show task may already have
				// disposed the dummy and cleared the field.
				if (Objects.nonNull(this.mDummy)) {
					onDispose();
					this.mDummy.dispose();
					this.mDummy = null;
				}
			});
		}
	}

	/**
	 * 上に表示する際の実装.
	 * <p>
	 * 上に表示したいウィンドウを渡すので、表示・クローズや対応処理を実装する.
	 *
	 * @param parent 表示・クローズ親となるウィンドウ
	 * @return コールバックに渡すデータ
	 */
	protected abstract CBT onShow(Window parent);

	/**
	 * 上に表示しているものを閉じる時の実装.
	 */
	protected abstract void onDispose();
}
