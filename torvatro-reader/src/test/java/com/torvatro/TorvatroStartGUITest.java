/*
 * Checks that TorvatroStartGUI picks ads only from files that are present, and that ensureFont
 * copies the font into the fonts folder only when it is missing.
 */
package com.torvatro;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The splash object makes a window, so these run only where there is a display (e.g. under Xvfb). */
class TorvatroStartGUITest {
	static TorvatroStartGUI gui;

	@BeforeAll
	static void startGui() throws Exception {
		// Used in @BeforeAll, this skips the whole class when there is no display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		gui = new TorvatroStartGUI();
		Thread.sleep(1000); // lets the ad download it starts finish
	}

	@Test
	void fetchAdFilePicksOnlyAdsPresent() {
		new File(AdvManager.ADS_FOLDER + "pokatadv3.gif").delete();
		new File(AdvManager.ADS_FOLDER + "pokatadv4.gif").delete();
		Set<String> picked = new TreeSet<>();
		// With ads 3 and 4 deleted, sixty picks must together give exactly the two ads that are
		// left.
		for (int i = 0; i < 60; i++) {
			gui.fetchAdFile();
			picked.add(gui.reader.adImageName);
		}
		assertEquals(Set.of("pokatadv1.gif", "pokatadv2.gif"), picked);
	}

	@Test
	void ensureFontCopiesTheFontOnlyWhenAbsent(@TempDir Path fonts) throws Exception {
		// ensureFont takes the fonts folder from this property, which stays set for the rest of
		// the JVM.
		System.setProperty("registry.fonts.dir", fonts.toString());
		gui.ensureFont();
		Path font = fonts.resolve("POKATletters.ttf");
		assertArrayEquals(Files.readAllBytes(Path.of(TorvatroConstants.APP_DIR, "images/POKATletters.ttf")), Files.readAllBytes(font));
		// Overwriting the copy and calling ensureFont again shows that an existing font is left
		// alone.
		Files.writeString(font, "kept");
		gui.ensureFont();
		assertEquals("kept", Files.readString(font));
	}
}
