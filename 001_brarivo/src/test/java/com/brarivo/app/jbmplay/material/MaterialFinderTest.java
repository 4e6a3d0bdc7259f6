package com.brarivo.app.jbmplay.material;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.brarivo.app.jbmplay.global.AppSpec;

class MaterialFinderTest {
	/** A file named in the chart is found under a sibling extension, as charts often rename their sounds. */
	@Test
	void aMaterialIsFoundUnderAnyExtensionOfItsKind() {
		var files = Set.of("a.ogg", "b.wav", "c.mp3", "d.ogg", "bgm.ogg", "notes.txt");
		var asked = new ArrayList<String>();
		// ArrayList.add always returns true, so the predicate still tests only whether the file
		// exists while it records every name asked.
		var finder = new MaterialFinder(AppSpec.SOUND_EXTS, fn -> asked.add(fn) && files.contains(fn));

		assertEquals("b.wav", finder.find("b.wav"));
		assertEquals("a.ogg", finder.find("a.wav"));
		assertEquals("a.ogg", finder.find("a.mp3"));
		assertEquals("c.mp3", finder.find("c.wav"));
		// Extensions are compared without case.
		assertEquals("b.wav", finder.find("b.OGG"));
		// A name without extension takes the first one that exists.
		assertEquals("bgm.ogg", finder.find("bgm"));
		// An extension of another kind is not swapped; an exact name still counts.
		assertNull(finder.find("notes.png"));
		assertEquals("notes.txt", finder.find("notes.txt"));
		assertNull(finder.find("none.wav"));

		// The last swap that worked is tried first.
		finder.find("a.wav");
		// The find above makes a.wav → a.ogg the last swap that worked; clearing drops its calls,
		// so only the lookups for d.wav are recorded.
		asked.clear();
		assertEquals("d.ogg", finder.find("d.wav"));
		// One single call, where even the exact name d.wav was not asked, shows the remembered
		// extension is tried before all others.
		assertEquals(List.of("d.ogg"), asked);
	}
}
