/*
 * When shown, puts the full path of the BMS file being played into the window title; the window
 * status is not changed here.
 */
package com.brarivo.app.jbmplay.main.screen;

import com.badlogic.gdx.Gdx;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.app.jbmplay.main.data.PlaybackContext;
import com.brarivo.app.jbmplay.util.Util;

import java.io.File;

public class PlaybackScreen extends ViewerScreen {
  @Override
  public void show() {
    String bmsPath = "";
    PlaybackContext pc = DataProvider.playback();
    // For a folder archive the input path is joined to the folder with the platform separator, so
    // folder songs plus a.bms gives songs/a.bms on a slash platform; other archive types go
    // through Util.makeCompletelyPath.
    if (pc.meta.inputArchive.getArchiveType().isFolderArchive()) {
      bmsPath = "%s%c%s".formatted(pc.meta.inputArchive.getPath(), File.separatorChar, pc.meta.inputPath);
    } else {
      bmsPath = Util.makeCompletelyPath(pc.meta.inputArchive.getPath(), pc.meta.inputPath);
    }
    String title = DataProvider.window().makeTitle(bmsPath);
    Gdx.graphics.setTitle(title);
  }
}
