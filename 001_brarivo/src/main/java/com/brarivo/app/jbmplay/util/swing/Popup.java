/*
 * Builds a JOptionPane from chained setters, shows it always on top, and through UiOnTop passes
 * the Integer code of the pressed option to the callback, or null when the pane's value is not an
 * Integer.
 */
package com.brarivo.app.jbmplay.util.swing;

import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class Popup extends UiOnTop<Integer> {

	private int mType = JOptionPane.PLAIN_MESSAGE;

	private boolean mYesNo = false;

	private boolean mCancel = false;

	private String mTitle = "Popup";

	private String mMessage = "<none>";

	public Popup(Consumer<Integer> callback) {
		super(callback);
	}

	public Popup setPopupType(int type) {
		this.mType = type;
		return this;
	}

	public Popup setYesNoButton(boolean yesno) {
		this.mYesNo = yesno;
		return this;
	}

	public Popup setCancelButton(boolean cancel) {
		this.mCancel = cancel;
		return this;
	}

	public Popup setTitle(String text) {
		this.mTitle = text;
		return this;
	}

	public Popup setMessage(String text) {
		this.mMessage = text;
		return this;
	}

	@Override
	protected Integer onShow(Window parent) {

		int ot = JOptionPane.DEFAULT_OPTION;

		// The Yes/No and Cancel flags choose one of four option types: both set gives
		// YES_NO_CANCEL_OPTION, and neither set gives DEFAULT_OPTION with a single OK button.
		if (this.mYesNo) {
			ot = this.mCancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION;
		} else {
			ot = this.mCancel ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.DEFAULT_OPTION;
		}
		JOptionPane popPane = new JOptionPane(this.mMessage, this.mType, ot);
		JDialog popDlg = popPane.createDialog(parent, this.mTitle);
		popDlg.setAlwaysOnTop(true);
		popDlg.setLocationRelativeTo(parent);
		// The dialog from createDialog is modal, so this call returns only after the dialog
		// closes, when the pane's value is final.
		popDlg.setVisible(true);

		Integer ret = null;
		if (popPane.getValue() instanceof Integer ret2) {
			ret = ret2;
		}
		return ret;
	}

	@Override
	protected void onDispose() {
	}
}
