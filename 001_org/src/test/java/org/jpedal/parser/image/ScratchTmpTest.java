package org.jpedal.parser.image;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class ScratchTmpTest {
    @Test
    void run() throws Exception {
        org.jpedal.utils.LogWriter.a = m -> System.out.println("LOG " + m);
        for (File f : new File("/tmp/imgs").listFiles((d, n) -> n.endsWith(System.getProperty("only", ".pdf")))) {
            org.jpedal.c dec = new org.jpedal.c();
            dec.as(new org.jpedal.io.FileSource(f));
            dec.p(1);
            int w = (int) dec.i().getCropBoxWidth(1), h = (int) dec.i().getCropBoxHeight(1);
            BufferedImage page = new BufferedImage(w * 2, h * 2, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = page.createGraphics(); g2.setColor(Color.WHITE); g2.fillRect(0, 0, w * 2, h * 2);
            dec.j(2f, 1, g2, false);
            ImageIO.write(page, "png", new File("/tmp/imgs/out_" + f.getName() + ".png"));
            dec.h();
        }
    }
}
