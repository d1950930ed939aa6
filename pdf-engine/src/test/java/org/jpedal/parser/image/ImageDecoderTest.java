package org.jpedal.parser.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.jpedal.PdfDecoder;
import org.jpedal.external.ImageHandler;
import org.jpedal.external.DecodeHandler;
import org.jpedal.external.MaskHandler;
import org.jpedal.io.FileSource;
import org.jpedal.io.ImageConverter;
import org.jpedal.io.ObjectStore;
import org.jpedal.io.PdfObjectReader;
import org.jpedal.objects.raw.PdfDictionary;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageDecoderTest {

    @TempDir
    Path dir;

    @Test
    void convertTo8BitUnpacksRowsAndKeepsHighBytes() {
        // 3 two-bit samples a row, each row starting on a byte
        byte[] two = ImageConverter.convertTo8Bit(2, 3, 2, new byte[]{0b00011100, (byte) 0b11100000});
        assertArrayEquals(new byte[]{0, 85, (byte) 255, (byte) 255, (byte) 170, 0}, two);
        assertArrayEquals(new byte[]{0x12, (byte) 0xAB}, ImageConverter.convertTo8Bit(16, 2, 1, new byte[]{0x12, 0x34, (byte) 0xAB, (byte) 0xCD}));
    }

    @Test
    void indexedImageMapsPaletteAndLastEntryTransparent() {
        byte[] palette = {(byte) 255, 0, 0, 0, 0, (byte) 255};
        BufferedImage img = ImageConverter.createIndexedImage(4, 2, 1, new byte[]{0x01}, palette, true, false);
        assertEquals(0xFFFF0000, img.getRGB(0, 0));
        assertEquals(0, img.getRGB(1, 0) >>> 24);
    }

    @Test
    void softMaskGrayBecomesAlpha() {
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0x00FF00);
        BufferedImage mask = GrayImageBuilder.createGrayscaleImage(8, 1, 1, new byte[]{(byte) 128});
        BufferedImage out = SMaskCombiner.combine(img, mask, true);
        assertEquals(0x8000FF00, out.getRGB(0, 0));
        assertEquals(0x80000000, out.getRGB(1, 0));
    }

    @Test
    void rendersImagesOfEachKind() throws Exception {
        BufferedImage page = render(null);
        assertColor(Color.RED, page, 10, 10);       // 8-bit RGB
        assertColor(Color.GREEN, page, 30, 10);
        assertColor(Color.BLUE, page, 10, 30);
        assertColor(new Color(255, 128, 0), page, 80, 20); // JPEG
        assertColor(Color.BLACK, page, 10, 70);     // soft mask 255
        assertColor(Color.WHITE, page, 30, 70);     // soft mask 0
        assertColor(Color.BLUE, page, 65, 70);      // stencil mask: 0 painted in the fill colour
        assertColor(Color.WHITE, page, 95, 70);     // 1 left alone
        assertColor(Color.GREEN, page, 10, 90);     // 4-bit indexed
        assertColor(Color.BLUE, page, 30, 90);
        assertColor(Color.WHITE, page, 50, 90);     // index 0 removed by the colour key
        assertColor(Color.RED, page, 95, 85);       // image wider than its /Mask: mask row 0 paints all
        assertColor(Color.RED, page, 65, 95);
        assertColor(Color.WHITE, page, 95, 95);     // mask row 1, right half masked
    }

    @Test
    void handlerDecodesAndAppliesMasksAndDecode() throws Exception {
        Handler handler = new Handler();
        BufferedImage page = render(handler);
        assertColor(Color.YELLOW, page, 10, 10);
        assertColor(Color.YELLOW, page, 80, 20);
        assertTrue(handler.calls.containsAll(List.of("takesImage", "decodeImage", "applySoftMask", "applyMask", "applyDecode")), handler.calls.toString());
    }

    private static void assertColor(Color expected, BufferedImage page, int x, int y) {
        Color got = new Color(page.getRGB(x, y));
        int diff = Math.abs(got.getRed() - expected.getRed()) + Math.abs(got.getGreen() - expected.getGreen())
                + Math.abs(got.getBlue() - expected.getBlue());
        assertTrue(diff < 40, "at " + x + "," + y + " expected " + expected + " got " + got);
    }

    private BufferedImage render(Object handler) throws Exception {
        File file = dir.resolve("images.pdf").toFile();
        Files.write(file.toPath(), pdf());
        PdfDecoder decoder = new PdfDecoder();
        if (handler != null) {
            decoder.addExternalHandler(handler, 1);
        }
        decoder.openPdfFile(new FileSource(file));
        decoder.decodePage(1);
        BufferedImage page = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = page.createGraphics();
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, 100, 100);
        decoder.paintPage(1f, 1, g2, false);
        g2.dispose();
        decoder.closePdfFile();
        return page;
    }

    /** a 100 x 100 page: RGB, JPEG, soft-masked, stencil-mask, indexed and explicitly masked images */
    private static byte[] pdf() throws Exception {
        BufferedImage orange = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = orange.createGraphics();
        g.setColor(new Color(255, 128, 0));
        g.fillRect(0, 0, 16, 16);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(orange, "jpg", jpeg);
        String content = "q 40 0 0 40 0 60 cm /A Do Q q 40 0 0 40 60 60 cm /J Do Q q 40 0 0 20 0 20 cm /C Do Q\n"
                + "0 0 1 rg q 40 0 0 20 60 20 cm /M Do Q q 60 0 0 20 0 0 cm /I Do Q q 40 0 0 20 60 0 cm /X Do Q\n";
        String img = "/Type /XObject /Subtype /Image ";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 100] /Contents 4 0 R /Resources << /XObject"
                        + " << /A 5 0 R /J 6 0 R /C 7 0 R /M 9 0 R /I 10 0 R /X 11 0 R >> >> >>",
                stream("", content),
                stream(img + "/Width 2 /Height 2 /BitsPerComponent 8 /ColorSpace /DeviceRGB /Decode [0 1 0 1 0 1]",
                        "\u00ff\0\0\0\u00ff\0\0\0\u00ff\u00ff\u00ff\u00ff"),
                stream(img + "/Width 16 /Height 16 /BitsPerComponent 8 /ColorSpace /DeviceRGB /Filter /DCTDecode",
                        new String(jpeg.toByteArray(), StandardCharsets.ISO_8859_1)),
                stream(img + "/Width 2 /Height 1 /BitsPerComponent 8 /ColorSpace /DeviceRGB /SMask 8 0 R", "\0\0\0\0\0\0"),
                stream(img + "/Width 2 /Height 1 /BitsPerComponent 8 /ColorSpace /DeviceGray", "\u00ff\0"),
                stream(img + "/Width 8 /Height 2 /ImageMask true", "\u000f\u000f"),
                stream(img + "/Width 3 /Height 1 /BitsPerComponent 4 /ColorSpace [/Indexed /DeviceRGB 2 <FF000000FF000000FF>]"
                        + " /Mask [0 0]", "\u0012\0"),
                stream(img + "/Width 4 /Height 2 /BitsPerComponent 8 /ColorSpace /DeviceRGB /Mask 12 0 R", "\u00ff\0\0".repeat(8)),
                stream(img + "/Width 2 /Height 2 /ImageMask true", "\0\u0040"),
        };
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int k = 0; k < objects.length; k++) {
            offsets[k] = out.length();
            out.append(k + 1).append(" 0 obj\n").append(objects[k]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String stream(String dict, String data) {
        return "<< " + dict + " /Length " + data.length() + " >>\nstream\n" + data + "\nendstream";
    }

    /** takes every image over as a yellow square, recording the hooks called */
    static class Handler implements ImageHandler, MaskHandler, DecodeHandler {
        final List<String> calls = new ArrayList<>();

        public boolean drawsAllImages() {
            return false;
        }

        public boolean takesImage(PdfDictionary image) {
            calls.add("takesImage");
            return true;
        }

        public BufferedImage decodeImage(org.jpedal.objects.GraphicsState gs, PdfDictionary image) {
            calls.add("decodeImage");
            BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.YELLOW);
            g.fillRect(0, 0, 2, 2);
            return img;
        }

        public boolean keepsEngineDrawing() {
            return false;
        }

        public boolean drawImage(BufferedImage image, int flags, AffineTransform transform, String fileType, Graphics2D g2,
                         boolean annotationMode, ObjectStore cache, boolean isBackground) {
            return false;
        }

        public BufferedImage applySoftMask(org.jpedal.color.ColorSpace colorSpace, byte[] data, String filter, int arrayCount, int componentCount,
                               PdfDictionary decodeParms, boolean alreadyCached, boolean isInverted, BufferedImage image, PdfDictionary imageObject,
                               PdfDictionary sMask, boolean indexed) {
            calls.add("applySoftMask");
            return image;
        }

        public BufferedImage applyMask(org.jpedal.color.ColorSpace colorSpace, int maskColor, boolean alreadyCached, boolean isInverted,
                               BufferedImage image, int x, byte[] data, PdfDictionary maskObject, int width, PdfObjectReader reader, byte[] decodeArray) {
            calls.add("applyMask");
            return image;
        }

        public BufferedImage applyDecode(BufferedImage image, PdfDictionary raw, byte[] decode, float[] pdfDecodeArray) {
            calls.add("applyDecode");
            return image;
        }

        public boolean engineAppliesMasks() {
            return false;
        }
    }
}
