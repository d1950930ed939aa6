/*
 * Keeps one shared reader, built at class load, that loads the UI messages, remembers the chosen
 * ad image and copies files. showTorvatroFileChooser asks for a PDF and opens a window with that
 * ad above the pages that renderPages draws, so setAdImageName must be called first or the ad path
 * ends in "null". main hands start-up to TorvatroStartGUI.
 */
package com.torvatro;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jpedal.PdfDecoder;
import org.jpedal.io.FileSource;

public class TorvatroReader implements TorvatroConstants {
	/**
	 * Because this is built during class initialization, an I/O failure in the constructor
	 * surfaces as ExceptionInInitializerError on first use of the class.
	 */
	private static final TorvatroReader INSTANCE = new TorvatroReader();
	/** Finds the application's images in APP_DIR. */
	ClassLoader loader;
	private final Properties messages = new Properties();
	String adImageName;

	private TorvatroReader() {
		new File(APP_DIR, "ads").mkdirs();
		try (InputStream in = TorvatroReader.class.getResourceAsStream("messages.properties")) {
			// This sits inside the try because toURL can throw MalformedURLException, which is an
			// IOException.
			loader = new URLClassLoader(new URL[] { new File(APP_DIR).toURI().toURL() });
			messages.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static TorvatroReader getTorvatroReaderInstance() {
		return INSTANCE;
	}

	public Properties getMessageProperties() {
		return messages;
	}

	public void setAdImageName(String name) {
		adImageName = name;
	}

	/**
	 * Makes the target's parent folders and overwrites any existing target; failures are only
	 * printed, so callers cannot tell that the copy failed.
	 */
	public void copyFile(File from, File to) {
		try {
			to.getParentFile().mkdirs();
			Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			System.err.println(e);
		}
	}

	/** Asks for a PDF and shows it with the chosen ad; cancelling ends the program. */
	public void showTorvatroFileChooser() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("PDF files", "pdf"));
		// A closed dialog or a dialog error also stops the JVM here, not only Cancel.
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
			System.exit(0);
		}
		JFrame frame = new JFrame(chooser.getSelectedFile().getName());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(new JLabel(new ImageIcon(APP_DIR + "/ads/" + adImageName)), BorderLayout.NORTH);
		Box pages = Box.createVerticalBox();
		try {
			for (BufferedImage page : renderPages(chooser.getSelectedFile())) {
				pages.add(new JLabel(new ImageIcon(page)));
			}
		} catch (Exception e) {
			pages.add(new JLabel(e.toString()));
		}
		frame.add(new JScrollPane(pages));
		frame.setSize(700, 900);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/** Opens the PDF with the engine and draws each page at 72 dpi on white. */
	BufferedImage[] renderPages(File file) throws Exception {
		PdfDecoder decoder = new PdfDecoder();
		decoder.openPdfFile(new FileSource(file));
		BufferedImage[] images = new BufferedImage[decoder.getPageCount()];
		for (int page = 1; page <= images.length; page++) {
			decoder.decodePage(page);
			// One pixel per crop-box unit gives 72 dpi, so a 200 by 200 box makes a 200 by 200
			// image.
			images[page - 1] = new BufferedImage(decoder.getPdfPageData().getCropBoxWidth(page), decoder.getPdfPageData().getCropBoxHeight(page), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = images[page - 1].createGraphics();
			// A new TYPE_INT_RGB image is all black, so it is filled white before the page is
			// painted.
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, images[page - 1].getWidth(), images[page - 1].getHeight());
			decoder.paintPage(1, page, g2, false);
			g2.dispose();
		}
		decoder.closePdfFile();
		decoder.dispose();
		return images;
	}

	public static void main(String[] args) {
		TorvatroStartGUI gui = new TorvatroStartGUI();
		gui.displayStartGUI();
		gui.ensureFont();
	}
}
