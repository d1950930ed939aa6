package com.torvatro;

import java.io.File;

public interface TorvatroConstants {
	/** The application folder (images, ads, jRegistryKey.dll): -Dtorvatro.appdir, by default 002_torvatro/app from the repo root. */
	String APP_DIR = new File(System.getProperty("torvatro.appdir", "002_torvatro/app")).getAbsolutePath();
}
