/*
 * When shown, builds the window title from an empty caption through WindowContext.makeTitle and
 * sets the main window status to NEUTRAL.
 */
package com.brarivo.app.jbmplay.main.screen;

import com.badlogic.gdx.Gdx;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.MainStatus;
import com.brarivo.app.jbmplay.main.data.WindowContext;

public class NeutralScreen extends ViewerScreen {
  @Override
  public void show() {
    WindowContext wc = DataProvider.window();
    Gdx.graphics.setTitle(wc.makeTitle(""));
    wc.setStatus(MainStatus.NEUTRAL);
  }
}
