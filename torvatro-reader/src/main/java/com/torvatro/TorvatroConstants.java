/*
 * Holds the application folder, read once when the interface is initialized and resolved against
 * the working directory, so later changes to the property are ignored.
 */
package com.torvatro;

import java.io.File;

public interface TorvatroConstants {
	/** The application folder (images, ads, jRegistryKey.dll): -Dtorvatro.appdir, by default torvatro-reader/app from the repo root. */
	String APP_DIR = new File(System.getProperty("torvatro.appdir", "torvatro-reader/app")).getAbsolutePath();
}
