/*
 * Sets the window title to the localized loading caption through WindowContext.makeTitle and marks
 * the main window status as LOADING when shown.
 */
package com.brarivo.app.jbmplay.main.screen;

import com.badlogic.gdx.Gdx;
import com.brarivo.app.jbmplay.global.Texts;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.MainStatus;
import com.brarivo.app.jbmplay.main.data.WindowContext;

public class LoadingScreen extends ViewerScreen {
  @Override
  public void show() {
    WindowContext wc = DataProvider.window();
    Gdx.graphics.setTitle(wc.makeTitle(Texts.get("ui.main.title.loading")));
    wc.setStatus(MainStatus.LOADING);
  }
}
