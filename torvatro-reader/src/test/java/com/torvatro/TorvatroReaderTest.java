/*
 * Tests the shared reader: AdvManager's ad download, copyFile into a folder that does not exist
 * yet, and renderPages on a one-page PDF written by hand.
 */
package com.torvatro;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TorvatroReaderTest {
	TorvatroReader reader = TorvatroReader.getTorvatroReaderInstance();

	@Test
	void adsAreDownloadedFromTheAdServer() throws Exception {
		// Removes the four ads first, so the check below proves that a new AdvManager fetched them
		// rather than finding old copies.
		for (int i = 1; i <= 4; i++) {
			new File(AdvManager.ADS_FOLDER + "pokatadv" + i + ".gif").delete();
		}
		// Construction must finish the downloads, since the files are compared right after it.
		new AdvManager();
		for (int i = 1; i <= 4; i++) {
			assertArrayEquals(Files.readAllBytes(Path.of("../stubs/ads/pokatadv" + i + ".gif")),
					Files.readAllBytes(Path.of(AdvManager.ADS_FOLDER + "pokatadv" + i + ".gif")));
		}
		assertFalse(new File(AdvManager.ADS_FOLDER + "temp.gif").exists());
	}

	@Test
	void copyFileCopies(@TempDir Path dir) throws Exception {
		Path from = Files.writeString(dir.resolve("a.txt"), "font");
		reader.copyFile(from.toFile(), dir.resolve("sub/b.txt").toFile());
		assertEquals("font", Files.readString(dir.resolve("sub/b.txt")));
	}

	@Test
	void pdfPageIsRendered(@TempDir Path dir) throws Exception {
		// A 200x200 page with a black square near its top-left corner (PDF y grows upwards).
		String content = "0 0 0 rg 20 120 60 60 re f";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] /Contents 4 0 R >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		// Each xref entry is exactly 20 bytes and records its object's byte offset; string lengths
		// equal byte offsets because the text is ASCII and is written as ISO-8859-1.
		StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
		for (int n = 1; n <= 4; n++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(n + " 0 obj\n" + objects[n - 1] + "\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref + "trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
		Path file = Files.writeString(dir.resolve("tiny.pdf"), pdf, StandardCharsets.ISO_8859_1);

		BufferedImage[] pages = reader.renderPages(file.toFile());
		assertEquals(1, pages.length);
		assertEquals(200, pages[0].getWidth());
		// The square spans PDF y 120 to 180, which is image rows 20 to 80 after the flip, so (50,
		// 50) is black and (50, 150) is the white fill; the mask drops alpha.
		assertEquals(0x000000, pages[0].getRGB(50, 50) & 0xffffff);
		assertEquals(0xffffff, pages[0].getRGB(50, 150) & 0xffffff);
	}
}
