/*
 * Opens the difficulty-table browser from the bldt library for the given content database and
 * hands back the update results through the UiOnTop callback. A ToolOption instance tells the
 * browser which features are supported and writes and opens update logs. It also stores reported
 * results in mResults, which onShow returns once guiBrowse returns.
 */
package com.brarivo.app.jbmplay.main.subwindow;

import com.brarivo.app.jbmplay.global.AppHome;
import com.brarivo.app.jbmplay.global.AppSpec;
import com.brarivo.app.jbmplay.util.swing.UiOnTop;
import com.brarivo.lib.bldt.ContentDatabase;
import com.brarivo.lib.bldt.DifficultyTables;
import com.brarivo.lib.bldt.GuiOption;
import com.brarivo.lib.bldt.UpdateResult;

import java.awt.Window;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/******************************************************************************
 * 難易度表ツールまわり。
 *
 * <p>当ツールはスレッドセーフではない。
 ******************************************************************************/
public class BldtTool extends UiOnTop<Map<String, UpdateResult>> {
  private class ToolOption implements GuiOption {
    private Path mLogPath = null;

    @Override public boolean supportOfficialSite() {
      return true;
    }

    @Override public boolean supportUpdate() {
      return true;
    }

    @Override public boolean supportShowLog() {
      return true;
    }

    @Override public OutputStream openLog() throws IOException {
      LocalDateTime dt = LocalDateTime.now();
      // Every field is zero-padded into a yyyyMMdd_HHmmss stamp, so two logs opened within the
      // same second get the same name, and the second one truncates the first.
      String fileName = "%04d%02d%02d_%02d%02d%02d_ldtupdate.txt".formatted(
          dt.getYear(), dt.getMonthValue(), dt.getDayOfMonth(),
          dt.getHour(), dt.getMinute(), dt.getSecond());
      Path logPath = AppHome.path().resolve(fileName);
      OutputStream fos = Files.newOutputStream(logPath);
      // These three bytes are the UTF-8 byte order mark, written before any log content.
      fos.write(0xef);
      fos.write(0xbb);
      fos.write(0xbf);
      // Kept so showLog opens the most recent log; if opening fails above, the previous path is
      // kept.
      mLogPath = logPath;
      return fos;
    }

    @Override public void showLog(Window dialog) throws IOException {
      if (Objects.nonNull(mLogPath)) {
        // The Windows start command takes its first quoted argument as a window title, so the
        // empty string makes it open the path with its associated program. Nothing runs until a
        // log has been opened.
        List<String> commands = List.of("cmd.exe", "/c", "start", "", mLogPath.toString());
        // All three streams go to the null device, so the child process never waits on a pipe that
        // nobody reads.
        ProcessBuilder pb = new ProcessBuilder(commands)
          .redirectInput(Redirect.from(Redirect.DISCARD.file()))
          .redirectOutput(Redirect.DISCARD)
          .redirectError(Redirect.DISCARD);
        pb.start();
      }
    }

    @Override public void updateResult(Map<String, UpdateResult> results) {
      // Map.copyOf keeps an unmodifiable snapshot and throws on null keys or values.
      mResults = Map.copyOf(results);
    }

    @Override public Duration updateTimeout() {
      return AppSpec.BLDT_UPDATE_TIMEOUT;
    }
  }

  private ContentDatabase mDb;
  private Map<String, UpdateResult> mResults;

  public BldtTool(Consumer<Map<String, UpdateResult>> callback, ContentDatabase db) {
    super(callback);
    mDb = db;
    // Starts empty, so onShow returns an empty map when no results were reported.
    mResults = Collections.emptyMap();
  }

  @Override
  protected Map<String, UpdateResult> onShow(Window parent) {
    DifficultyTables.guiBrowse(parent, mDb, new ToolOption());
    return mResults;
  }

  @Override
  protected void onDispose() {
    mDb = null;
    mResults = null;
  }
}
