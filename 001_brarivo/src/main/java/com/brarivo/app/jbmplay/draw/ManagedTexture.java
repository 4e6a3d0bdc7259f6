/*
 * A Texture that registers a TEXTURE entry with DrawSystem in every constructor and unregisters it
 * in dispose(). Registration runs only after super returns, so a constructor that throws leaves no
 * entry behind.
 */
package com.brarivo.app.jbmplay.draw;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

public class ManagedTexture extends Texture {

	private ManagedInfo mInfo;

	public ManagedTexture(FileHandle handle, Object remark) {
		super(handle);
		mInfo = DrawSystem.getInstance().registerManaged(ManagedInfo.texture(remark));
	}

	public ManagedTexture(Pixmap pixmap, Object remark) {
		super(pixmap);
		mInfo = DrawSystem.getInstance().registerManaged(ManagedInfo.texture(remark));
	}

	public ManagedTexture(int width, int height, Pixmap.Format format, Object remark) {
		super(width, height, format);
		mInfo = DrawSystem.getInstance().registerManaged(ManagedInfo.texture(remark));
	}

	@Override
	public void dispose() {
		super.dispose();
		mInfo = DrawSystem.getInstance().unregisterManaged(mInfo);
	}
}
