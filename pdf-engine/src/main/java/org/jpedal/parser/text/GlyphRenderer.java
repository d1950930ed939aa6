/*
 * Builds the outline and transform for the current glyph and either draws it through the Renderer
 * or, for cmd 7, adds it to the graphics state's clip. FontGlyphs caches a shape and a transform
 * for each char code, tied to the 2x2 part of the text matrix Trm, and flushes them when that part
 * changes. The shape comes from the font's glyph outlines when needsGlyph holds; otherwise a Java
 * font glyph vector is scaled to fit within nextChar. TextState supplies the char code, glyph
 * text, space width, Unicode text and position.
 */
package org.jpedal.parser.text;

import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

import org.jpedal.fonts.PdfFont;
import org.jpedal.fonts.StandardFonts;
import org.jpedal.fonts.glyph.FontGlyphs;
import org.jpedal.objects.GraphicsState;
import org.jpedal.parser.ParserOptions;
import org.jpedal.parser.RenderState;
import org.jpedal.render.Renderer;

class GlyphRenderer {

    /**
     * Draws one glyph, or adds it to the clip for cmd 7. Shapes and transforms are cached per char
     * code in glyphs for as long as the matrix stays the same.
     */
    static void renderGlyph(GraphicsState currentGraphicsState,
                            Renderer current,
                            int renderingMode,
                            RenderState state,
                            PdfFont currentFontData,
                            TextState textState,
                            int cmd,
                            float nextChar,
                            boolean textIncreasesInYAxis,
                            FontGlyphs glyphs,
                            float[][] Trm){

        float spaceWidth=textState.getSpaceWidth();

        Area glyph;

        AffineTransform glyphAf;

        int charCode= textState.getCharCode();

        // Real font outlines are used when the char has positive width, when glyph shapes are
        // forced globally or by the font, when the rendering mode is 1, or when the base font is a
        // known standard font.
        boolean needsGlyph = spaceWidth > 0 || ParserOptions.useGlyphShapes || renderingMode == 1 ||
                StandardFonts.isKnownFont(currentFontData.getBaseFontName(), false) || currentFontData.forceGlyphRendering();

        //reset cache if matrix has changed
        if ((glyphs.trm[0][0]!=Trm[0][0]) || (glyphs.trm[1][0]!=Trm[1][0]) || (glyphs.trm[0][1]!=Trm[0][1]) || (glyphs.trm[1][1]!=Trm[1][1])) {
            // Only the 2x2 part is compared; a change in translation alone keeps the cache,
            // because Trm's translation is applied later when drawing or clipping.
            glyphs.trm=Trm;
            glyphs.clearCache();
        }

        //get glyph if already cached
        glyph = glyphs.getCachedArea(charCode);
        glyphAf =glyphs.getCachedTransform(charCode);

        if (glyph==null) {

            double scale=1,vert=-1,hoff=0,voff=0;
            if ((Trm[1][0]<0)&&(Trm[0][1]>=0)||
                    ((Trm[0][1]<0)&&(Trm[1][0]>=0))) {
                scale=1;
                vert=-1;
            }

            if (needsGlyph) {
                glyph = glyphs.getGlyphShape(charCode, textState.getCharText(), nextChar);

                // For code 146 in a symbol font, voff is minus (bounds height minus bounds y).
                if (glyph != null && charCode == 146 && glyphs.isSymbolFont) {
                    voff = -(glyph.getBounds().height - glyph.getBounds().y);
                }
            } else {
                String glyphName=textState.getCharText();

                GlyphVector glyphV = null;

                // The Java font path runs when the font is not embedded or a Java font exists or
                // is forced; otherwise glyph stays null and nothing is drawn for this code.
                if(!glyphs.isEmbedded ||
                        glyphs.hasJavaFont() || glyphs.forceJavaFont){

                    glyphV =glyphs.getJavaFont().createGlyphVector(FontGlyphs.fontRenderContext,glyphName);
                }


                if (glyphV != null) {
                    glyph = new Area(glyphV.getOutline());
                    double scaleFactor, wideLeft =glyphV.getOutline().getBounds2D().getX();
                    hoff=0;
                    // A negative left bound means the outline extends left of its origin, so hoff
                    // shifts it right by twice that overhang times the larger of Trm[0][0] and
                    // Trm[0][1].
                    if (wideLeft <0) {
                        wideLeft =-wideLeft;
                        if (Trm[0][0]>Trm[0][1]) {

                            hoff=wideLeft*2 *Trm[0][0];
                        } else{
                            hoff=wideLeft*2 *Trm[0][1];
                        }
                    }

                    //reduce size if wider than the space for the glyph
                    scaleFactor=nextChar/(glyphV.getVisualBounds().getWidth()+ wideLeft *2);

                    // Example: nextChar 10 with visual width 18 and overhang 1 gives 10/20 = 0.5,
                    // halving the first row of the transform and hoff; any factor of 1 or more
                    // leaves scale unchanged.
                    if (scaleFactor <1)
                        scale*=scaleFactor;

                    if (hoff >0) {
                        hoff*=scale;
                    }
                }
            }

            // The transform holds no Trm translation, only the glyph-local offsets hoff and voff.
            glyphAf =new AffineTransform(scale*Trm[0][0], scale*Trm[0][1],vert*Trm[1][0],
                    vert*Trm[1][1],hoff,voff);

            glyphs.setCachedShape(charCode,glyph,glyphAf);
        }

        // A zero-width glyph is not added to the clip, so it falls through to drawing.
        if ((glyph!=null)&&(cmd ==7)&&(glyph.getBounds().width>0)) {

            // The clone keeps the cached shape from being changed by the transforms below.
            Area clipglyph=(Area) glyph.clone();
            clipglyph.transform(glyphAf);

            // The clip is in page space, so the Trm translation is applied too.
            clipglyph.transform(AffineTransform.getTranslateInstance(Trm[2][0], Trm[2][1]));

            currentGraphicsState.addClip(clipglyph);

            //now do not draw
            glyph=null;
        }

        if (glyph!=null) {
            double[] temp=new double[6];
            glyphAf.getMatrix(temp);

            int tmp=textState.getPosition();

            // Embedded state passes no shape, a pending reset passes the shape with its matrix,
            // and text increasing in y passes a negated position; only the first two branches pass
            // the glyph matrix.
            if(state.isEmbedded()){
                current.drawEmbeddedText(Trm, tmp, null, null, 1, currentGraphicsState, temp, textState.getUnicodeText(), currentFontData , -100);
            }else if(state.isResetPending()){
                current.drawEmbeddedText(Trm, tmp, null, glyph, 1, currentGraphicsState, temp, textState.getUnicodeText(), currentFontData , -100);
            }else if ((textIncreasesInYAxis)) {
                current.drawEmbeddedText(Trm, -tmp, null, glyph, 1, currentGraphicsState, null, textState.getUnicodeText(), currentFontData , -100);
            } else {
                current.drawEmbeddedText(Trm, tmp, null, glyph, 1, currentGraphicsState, null, textState.getUnicodeText(), currentFontData , -100);
            }
        }
    }

}
