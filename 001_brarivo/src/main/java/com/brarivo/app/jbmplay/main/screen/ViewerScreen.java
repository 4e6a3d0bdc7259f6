/*
 * Base libGDX Screen that forwards each lifecycle callback to every area the window context
 * returns. Each area receives this screen along with the call, so one area can act differently per
 * screen. show, pause, resume, hide and dispose also log the concrete subclass name, while render
 * and resize pass their arguments on unchanged.
 */
package com.brarivo.app.jbmplay.main.screen;

import com.badlogic.gdx.Screen;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.lib.logger.Log;

public abstract class ViewerScreen implements Screen {
  protected ViewerScreen() { }

  @Override
  public void show() {
    Log.debug("LIFE-CYCLE: class=%s", getClass().getSimpleName());
    DataProvider.window().getAreas().forEach((area) -> area.show(this));
  }

  @Override
  public void render(float delta) {
    DataProvider.window().getAreas().forEach((area) -> area.render(this, delta));
  }

  @Override
  public void resize(int width, int height) {
    DataProvider.window().getAreas().forEach((area) -> area.resize(this, width, height));
  }

  @Override
  public void pause() {
    Log.debug("LIFE-CYCLE: class=%s", getClass().getSimpleName());
    DataProvider.window().getAreas().forEach((area) -> area.pause(this));
    // updateFps runs only after every area has handled the pause or resume.
    DataProvider.window().updateFps();
  }

  @Override
  public void resume() {
    Log.debug("LIFE-CYCLE: class=%s", getClass().getSimpleName());
    DataProvider.window().getAreas().forEach((area) -> area.resume(this));
    DataProvider.window().updateFps();
  }

  @Override
  public void hide() {
    Log.debug("LIFE-CYCLE: class=%s", getClass().getSimpleName());
    DataProvider.window().getAreas().forEach((area) -> area.hide(this));
  }

  @Override
  public void dispose() {
    Log.debug("LIFE-CYCLE: class=%s", getClass().getSimpleName());
    // dispose is the only callback that does not hand this screen to the areas.
    DataProvider.window().getAreas().forEach((area) -> area.dispose());
  }
}
