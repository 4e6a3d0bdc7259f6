package com.brarivo.app.jbmplay.main;

import static com.brarivo.app.jbmplay.main.LiveViewer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.brarivo.app.jbmplay.main.area.InformationArea;
import com.brarivo.app.jbmplay.main.data.DataProvider;
import com.brarivo.lib.bldt.DifficultyTables;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A difficulty-table database that cannot be read, in a viewer of its own. */
class BldtCellErrorTest {
	@Test
	void anUnreadableDatabaseShowsErrorAndDisablesTheTool() throws Exception {
		// A JSON file cut off mid-value makes the database unreadable.
		start("", Map.of(".com.brarivo/bldt/genocide_i.json", "[{\"level\": "));
		Object cell = get(area(InformationArea.class), "mBldtCell");
		Label label = get(cell, "mNotFoundLabel");
		Button tool = get(cell, "mBldtToolButton");
		// The error state is set asynchronously, so the test waits for the text, visibility and
		// disabled tool together.
		waitFor("ERROR", () -> label.getText().toString().equals("ERROR") && label.isVisible() && tool.isDisabled());
		// The folder held a table already, so the bundled ones were not copied over it.
		try (var files = Files.list(DifficultyTables.DEFAULT_LOCATION)) {
			assertEquals(1, files.filter(p -> p.toString().endsWith(".json")).count());
		}
		click(tool);
		// A click on the disabled tool must open nothing; half a second gives any sub-window time
		// to appear.
		Thread.sleep(500);
		assertFalse(onGdx(() -> DataProvider.window().isShowingSubWindow()));
	}
}
