/*
 * A Pixmap that records a PIXMAP entry with DrawSystem once super has built it, and removes that
 * entry in dispose().
 */
package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.graphics.Pixmap;

public class ManagedPixmap extends Pixmap {

	private ManagedInfo mInfo;

	public ManagedPixmap(int width, int height, Format format, Object remark) {
		super(width, height, format);
		mInfo = DrawSystem.getInstance().registerManaged(ManagedInfo.pixmap(remark));
	}

	public ManagedPixmap(byte[] encodedData, int offset, int len, Object remark) {
		super(encodedData, offset, len);
		mInfo = DrawSystem.getInstance().registerManaged(ManagedInfo.pixmap(remark));
	}

	@Override
	public void dispose() {
		super.dispose();
		mInfo = DrawSystem.getInstance().unregisterManaged(mInfo);
	}
}
