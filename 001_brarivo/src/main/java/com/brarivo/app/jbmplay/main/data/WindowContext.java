package com.brarivo.app.jbmplay.main.data;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.brarivo.app.jbmplay.draw.ImageFile;
import com.brarivo.app.jbmplay.main.GdxUiManager;
import com.brarivo.app.jbmplay.main.area.Area;
import com.brarivo.app.jbmplay.main.message.Messenger;
import com.brarivo.app.jbmplay.main.presentation.MaterialImage;
import com.brarivo.app.jbmplay.main.presentation.PresentationCanvas;
import com.brarivo.app.jbmplay.playback.BmsPlayer;
import com.brarivo.app.jbmplay.util.swing.FileChooser;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * <p>Provides a context information for a Window.
 * like a model of MVC (Model-View-Control) pattern.</p>
 */
public interface WindowContext extends Messenger {
    /**
     * Get application status
     * @return Current application status.
     */
    MainStatus getStatus();

    /**
     * Set application status
     * @param status Application status you set
     */
    void setStatus(MainStatus status);

    /**
     * Returns whether a subwindow is displayed.
     * @return Returns true if any subwindow is displayed.
     */
    boolean isShowingSubWindow();

    /**
     * Returns whether the layout is being edited.
     * @return Returns true if the layout is being edited.
     */
    boolean isEdittingLayout();

    /**
     * Set whether the layout is being edited.
     * @param edittingLayout Whether the layout is being edited.
     */
    void setEdittingLayout(boolean edittingLayout);

    /**
     * Returns {@link Area} list
     * @return {@link Area} list
     */
    List<Area> getAreas();

    /**
     * Returns UI Skin
     * @return UI Skin
     */
    Skin getUiSkin();

    /**
     * Returns {@link InputMultiplexer} for this window.
     * @return {@link InputMultiplexer} for this window.
     */
    InputMultiplexer getInputMultiplexer();

    /**
     * Returns for UI Builder
     * @return for UI Builder
     */
    GdxUiManager getUiManager();

    /**
     * Returns the image for the backgound of the image viewer.
     * @param backgroundImageVisible Whether the background image is visible
     * @return Background image for the image viewer. It may be null.
     */
    ImageFile getViewerBackgroundImage(boolean backgroundImageVisible);

    /**
     * Returns {@link MaterialImage} for backgound media and the image viewer.
     * @return {@link MaterialImage} for backgound media and the image viewer.
     */
    MaterialImage getMaterialImage();

    /**
     * Returns {@link PresentationCanvas} for BGA, the image viewer and the movie player.
     * @return {@link PresentationCanvas} for BGA, the image viewer and the movie player.
     */
    PresentationCanvas getCanvas();

    /**
     * Returns {@link BmsPlayer} for the playback context.
     * @return {@link BmsPlayer} for the playback context.
     */
    BmsPlayer getBmsPlayer();

    /**
     * Shows {@link FileChooser} dialog.
     * @param initialPath Start directory path of {@link FileChooser} dialog.
     * @param onSelected Function to be called when file is selected.
     * @param onCreated Function to be called when created {@link FileChooser} instance.
     * @return {@link FileChooser} instance
     */
    FileChooser showFileChooser(
            Path initialPath,
            Consumer<Path> onSelected,
            Consumer<FileChooser> onCreated);

    /**
     * Dispose {@link FileChooser} instance.
     */
    FileChooser disposeFileChooser();

    /**
     * Update title bar FPS indicator.
     */
    void updateFps();

    /**
     * Move the window to the foreground immediately
     */
    void moveToForeground();

    /**
     * Make a window title string.
     * @param content Content of title
     * @return Make a window title string.
     */
    String makeTitle(String content);

    /**
     * Returns whether the canvas is for DP (Double Play).
     * @return whether the canvas is for DP (Double Play).
     */
    default boolean isDpCanvas() {
        // Delegates to getCanvas(), so the canvas must already exist when this is called.
        return getCanvas().isDpCanvas();
    }
}
