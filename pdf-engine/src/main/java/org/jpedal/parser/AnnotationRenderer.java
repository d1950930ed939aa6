/*
 * Renders one annotation onto the page through a ContentStreamDecoder. For one subtype constant
 * the drawing goes straight to AnnotationDrawer; otherwise an appearance form is chosen from the
 * annotation's dictionaries, or built through TextAppearanceStream from its text value or raw
 * bytes. While it works, the decoder's graphics state is swapped for a fresh one and the render
 * state is locked, and each return after that point puts the saved state back and unlocks. A CTM
 * is then built to place the form on the annotation's rectangle, and the form is either rendered
 * into an image when printing or has its content stream decoded in place, under an empty clip that
 * is swapped back at the end.
 */
package org.jpedal.parser;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.exception.PdfException;
import org.jpedal.objects.ClipState;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.acroforms.creation.AnnotationDrawer;
import org.jpedal.objects.acroforms.overridingImplementations.TextAppearanceStream;
import org.jpedal.objects.raw.FormObject;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.parser.image.ImageDrawer;
import org.jpedal.render.RenderUtils;

/**
 * Draws AcroForm annotation appearance streams.
 */
public class AnnotationRenderer {

    /**
     * Draws the annotation appearance stream (AcroForm / pdf Annot)
     *
     * @throws PdfException
     */
    @SuppressWarnings({"UnnecessaryLocalVariable"})
    public static void drawAnnotation(final ContentStreamDecoder context,
            final PdfDictionary currentAnnot, final boolean isPrinting,
            final PdfDictionary res) throws PdfException {

        final int subtype = currentAnnot.getParameterConstant(1147962727);
        // For this subtype, drawing is handed to AnnotationDrawer with both rotations before any
        // state is swapped or locked, so nothing needs restoring on this return.
        if (subtype == 1919840408) {
            AnnotationDrawer.drawAnnotation(currentAnnot, context.renderer, context.renderState.getPageRotation(), context.pageData.getRotation(context.renderState.getPageRotation()));
            return;
        }

        // The caller's graphics state is kept in ctmStore and a new GraphicsState is installed so
        // the CTM set below does not disturb it; the lock lets the box offset be recorded further
        // down.
        GraphicsState ctmStore = context.gs;
        context.gs = new GraphicsState();
        context.renderState.setLocked(true);

        // The characteristic flags from FormObject are read by index; if entry 0, 1 or 5 is set,
        // or one subtype has a false boolean under the checked key, nothing is drawn and the saved
        // state is restored and unlocked before returning.
        final boolean[] flags = ((FormObject) currentAnnot).getCharacteristics();

        if (flags[0] || flags[1] || flags[5] || (!currentAnnot.getBoolean(524301630) && subtype == 1061176672)) {
            context.gs = ctmStore;
            context.renderState.setLocked(false);
            return;
        }

        PdfDictionary xobj = null;

        final PdfDictionary AP = currentAnnot.getDictionary(4384);
        // N is looked up only when AP exists; mapN starts empty and is replaced by N's other
        // dictionaries so the lookups by name below have a map to use.
        final PdfDictionary N = AP == null ? null : AP.getDictionary(30);

        // Get the map of entries if it exists
        Map mapN = new HashMap<>();
        if (N != null) {
            mapN = N.getOtherDictionaries();
        }

        // as is the annotation's state name; when it equals the FormObject's normal on state, the
        // form comes from N under one fixed key first, then under a second key only if as is
        // "Off", then from mapN by the name as.
        final String as = currentAnnot.getName(4387);

        //Only makes sense to get as key for Annot when appearence is for Normal and in the mapN
        if (as != null && as.equals(((FormObject) currentAnnot).getNormalOnState())) {
            if (N.getDictionary(7998) != null) {
                xobj = N.getDictionary(7998);
            } else if (N.getDictionary(2045494) != null && as != null && as.equals("Off")) {
                xobj = N.getDictionary(2045494);
            } else if (mapN != null && as != null) {
                xobj = (PdfDictionary) mapN.get(as);
            } else if (mapN != null && !mapN.isEmpty()) {
                xobj = (PdfDictionary) mapN.entrySet().iterator().next();
            }
        } else if (N != null || (currentAnnot.getDictionary(7451) != null && currentAnnot.getDictionary(7451).getDictionary(25) != null)) {

            // Otherwise the order of preference is N's entry under one key, then a subdictionary
            // of another annotation entry when its sibling key is absent, then N itself when it
            // carries a decoded stream.
            if (N != null && N.getDictionary(2045494) != null) {
                xobj = N.getDictionary(2045494);
            } else if (currentAnnot.getDictionary(7451) != null && currentAnnot.getDictionary(7451).getDictionary(25) != null && currentAnnot.getDictionary(7451).getDictionary(6422) == null) {
                xobj = currentAnnot.getDictionary(7451).getDictionary(25);
            } else if (N != null && N.getDecodedStream() != null) {
                xobj = N;
            }
        }

        // a very odd annot with a /BMC/EMC but no BT!!!!
        if (xobj != null) {

            // A chosen form whose stream text contains "BMC" but not "BT" is dropped so the text
            // fallback below can run instead; for example "/Tx BMC EMC" is dropped, while "/Tx BMC
            // BT ET EMC" is kept.
            byte[] data = xobj.getDecodedStream();
            if (data != null) {
                String test = new String(data);
                if (test.contains("BMC") && !test.contains("BT")) {
                    xobj = null;
                }
            }
        }

        // rawData is read here because it both allows a TextAppearanceStream to be built and
        // decides whether to give up without drawing.
        byte[] rawData = currentAnnot.getByteArray(5137);

        if (xobj == null) {

            // With no form found, a TextAppearanceStream is built when there is raw data or a
            // non-empty text value; a text value wins and becomes the default appearance, while
            // raw data alone replaces the generated stream's decoded bytes.
            final String stringValue = currentAnnot.getTextStreamValue(38);
            if (rawData != null || (stringValue != null && !stringValue.isEmpty())) {
                final TextAppearanceStream textAPStream = new TextAppearanceStream(currentAnnot, 0,
                                context.resources, res);
                textAPStream.setFormObject((FormObject) currentAnnot);

                if (stringValue != null) {
                    textAPStream.setDefaultAppearance(stringValue);
                    xobj = textAPStream.getStreamObject();
                } else if (rawData != null) {
                    xobj = textAPStream.getStreamObject();
                    xobj.setDecodedStream(rawData);
                }
            }

            // With neither a form nor raw data, only one subtype is drawn through
            // AnnotationDrawer; the saved state is restored and the method returns without
            // decoding anything.
            if (xobj == null && rawData == null) {
                if (subtype == 607471684) {
                    AnnotationDrawer.drawAnnotation(currentAnnot, context.renderer, context.renderState.getPageRotation(), context.pageData.getRotation(context.renderState.getPageRotation()));
                }
                context.gs = ctmStore;
                context.renderState.setLocked(false);
                return;
            }
        }

        //push resources onto stack
        if (xobj != null) {
            // The form goes onto the decoder's resource stack and its own resource dictionary is
            // read, so names used in its stream resolve against it.
            context.resources.push(xobj);
        }

        //get the commands to draw the form
        byte[] tmpData = null;
        if (xobj != null) {
            tmpData = xobj.getDecodedStream();
        }

        if (xobj != null) {
            context.readResources(xobj.getDictionary(2004251818), false);
        }

        // boundingBox starts as the annotation's rectangle array; for forms of object type 129 it
        // is replaced by FormObject's bounding rectangle turned into corner pairs, e.g. x=10,
        // y=20, width=100, height=30 gives {10, 20, 110, 50}.
        float[] boundingBox = currentAnnot.getFloatArray(573911876);

        //for this object type, safe to assume that position should match rect
        if (xobj != null && xobj.getObjectType() == 129) {

            // The rectangle's corners, as in /Rect: x1, y1, x2, y2.
            Rectangle r = ((FormObject) currentAnnot).getBoundingRectangle();
            if (r != null) {
                boundingBox = new float[]{r.x, r.y, r.x + r.width, r.y + r.height};
            }
        }

        // Without any rectangle a unit box is used so the arithmetic below still has four values
        // to work on.
        if (boundingBox == null) {
            boundingBox = new float[]{0, 0, 1, 1};
        }

        //swap values if BB in wrong order
        if (context.pageData.getRotation(context.renderState.getPageRotation()) == 0) { //only allowed to swap values in portrait mode
            if (boundingBox[1] > boundingBox[3]) {
                float tmp = boundingBox[1];
                boundingBox[1] = boundingBox[3];
                boundingBox[3] = tmp;
            }
            if (boundingBox[0] > boundingBox[2]) {
                float tmp = boundingBox[0];
                boundingBox[0] = boundingBox[2];
                boundingBox[2] = tmp;
            }
        }
        //record the offset of the box when locked
        if (context.renderState.isLocked()) {
            // The lower-left corner of the box becomes the render state's offset while the lock is
            // held.
            context.renderState.setOffset(boundingBox[0], boundingBox[1]);
        }

        // matrix is identity by default but is replaced by the form's own matrix whenever a form
        // exists; a null matrix leads to the plain translation branch further down.
        float[] matrix = new float[]{1, 0, 0, 1, 0, 0};
        if (xobj != null) {
            matrix = xobj.getFloatArray(1145198201);
        }

        int rotation = context.pageData.getRotation(context.renderState.getPageRotation());

        Area avoidArea = null;
        float newX, newY;
        if (matrix != null) {
            //matrix values used to check for skew
            final float[][] matrixValues = new float[][]{
                {matrix[0], matrix[1]},
                {matrix[2], matrix[3]},
                {matrix[4], matrix[5]},
            };

            //apply transformation for rotated annotations and wrong BBOX coordinates
            float scale = 1.0f;
            // The form's bbox is stretched onto the rectangle only when the page is unrotated, the
            // matrix has no skew and both translation values are positive.
            boolean skewed = RenderUtils.isSkewed(matrixValues);
            if (xobj != null && rotation == 0 && !skewed && matrix[4] > 0 && matrix[5] > 0) {

                float[] matrixObjectBBox = xobj.getFloatArray(303185736);

                //swap values if BB in wrong order
                if (matrixObjectBBox[1] > matrixObjectBBox[3]) {
                    float tmp = matrixObjectBBox[1];
                    matrixObjectBBox[1] = matrixObjectBBox[3];
                    matrixObjectBBox[3] = tmp;
                }
                if (matrixObjectBBox[0] > matrixObjectBBox[2]) {
                    float tmp = matrixObjectBBox[0];
                    matrixObjectBBox[0] = matrixObjectBBox[2];
                    matrixObjectBBox[2] = tmp;
                }

                // The matrix is rebuilt so the bbox maps onto the rectangle: each scale is a ratio
                // of widths or heights and the translation is the gap between lower-left corners,
                // e.g. rectangle {100, 200, 300, 250} and bbox {0, 0, 100, 25} give scales 2 and 2
                // and translation (100, 200).
                matrix[0] = (boundingBox[2] - boundingBox[0]) / (matrixObjectBBox[2] - matrixObjectBBox[0]);
                matrix[1] = 0;
                matrix[2] = 0;
                matrix[3] = (boundingBox[3] - boundingBox[1]) / (matrixObjectBBox[3] - matrixObjectBBox[1]);
                matrix[4] = (boundingBox[0] - matrixObjectBBox[0]);
                matrix[5] = (boundingBox[1] - matrixObjectBBox[1]);

                context.gs.CTM = new float[][]{
                    {matrix[0], matrix[1], 0},
                    {matrix[2], matrix[3], 0},
                    {matrix[4], matrix[5], 1},
                };

                // The avoid area is the rectangle grown by two units in width and height, e.g.
                // {100, 200, 300, 250} gives a 202 by 52 area at (100, 200).
                avoidArea = new Area(new Rectangle(
                        (int) boundingBox[0], (int) boundingBox[1],
                        (int) (boundingBox[2] - boundingBox[0] + 2),
                        (int) (boundingBox[3] - boundingBox[1] + 2)));

                newX = matrix[4];
                newY = matrix[5];

            } else {
                //scale to the box of the normal appearance if it differs from the rectangle
                final PdfDictionary ap = currentAnnot.getDictionary(4384);
                if (ap != null) {
                    final PdfDictionary objDict = ap.getDictionary(30);
                    if (objDict != null) {
                        float[] objRect = objDict.getFloatArray(303185736);

                        if (objRect != null && boundingBox[0] != objRect[0] && boundingBox[1] != objRect[1] && boundingBox[2] != objRect[2] && boundingBox[3] != objRect[3]) {
                            if (matrix[0] * matrix[3] == 1 && matrix[1] * matrix[2] == 0) {

                                float pageHeight = boundingBox[3] - boundingBox[1];

                                float objHeight = objRect[3] - objRect[1];

                                //stop stretching for odd cases
                                if (((int) pageHeight) != ((int) objHeight)) {
                                    scale = pageHeight / objHeight;
                                }

                            } else if (matrix[0] * matrix[3] == 0 && matrix[1] * matrix[2] == -1) {
                                float pageHeight = boundingBox[2] - boundingBox[0];
                                switch (rotation) {
                                    case 90:
                                        pageHeight = boundingBox[2] - boundingBox[0];
                                        break;
                                    case 270:
                                        pageHeight = boundingBox[2] - boundingBox[0];
                                        break;
                                    default:
                                        break;
                                }

                                float objHeight = objRect[3] - objRect[1];
                                //stop stretching for odd cases
                                if (((int) pageHeight) != ((int) objHeight)) {
                                    scale = pageHeight / objHeight;
                                }
                            }
                        }
                    }
                }

                // For rotation 90 the x origin starts from the smaller x corner unless the
                // translation is negative; only the other rotations record an avoid area. The
                // origin adds the scaled translation, e.g. boundingBox[0]=100, matrix[4]=5 and
                // scale 2 give newX 110.
                switch (rotation) {
                    case 90:
                        if (boundingBox[0] < boundingBox[2]) {
                            newX = boundingBox[0] + matrix[4] * scale;
                        } else {
                            newX = boundingBox[2] + matrix[4] * scale;
                        }

                        if (matrix[4] < 0) {
                            newX = boundingBox[0] + matrix[4] * scale;
                        }
                        break;

                    default:
                        newX = boundingBox[0] + matrix[4] * scale;
                        avoidArea = new Area(new Rectangle(
                                (int) boundingBox[0], (int) boundingBox[1],
                                (int) (boundingBox[2] - boundingBox[0] + 2),
                                (int) (boundingBox[3] - boundingBox[1] + 2)));
                        break;
                }
                newY = boundingBox[1] + matrix[5] * scale;
                context.gs.CTM = new float[][]{
                    {matrix[0] * scale, matrix[1] * scale, 0},
                    {matrix[2] * scale, matrix[3] * scale, 0},
                    {newX, newY, 1},
                };
            }
        } else {
            // Without a form matrix the CTM is a plain move to the rectangle's lower-left corner,
            // and the avoid area matches the rectangle with no two-unit margin.
            newX = boundingBox[0];
            newY = boundingBox[1];

            context.gs.CTM = new float[][]{
                {1, 0, 0},
                {0, 1, 0},
                {newX, newY, 1},
            };
            avoidArea = new Area(new Rectangle((int) boundingBox[0], (int) boundingBox[1], (int) (boundingBox[2] - boundingBox[0]), (int) (boundingBox[3] - boundingBox[1])));
        }
        if (avoidArea != null) {
            // A copy of the area is given to the graphics state, which the renderer then receives
            // along with the current clip shape.
            context.gs.setAvoidArea(new Area(avoidArea));
        }
        //save existing values on graphics state stack
        context.renderer.setGraphicsState(context.gs, context.renderState.clipShape, false);

        //record and turn clipping off so we can draw outside box
        final Object[] clipState = new Object[2];
        // The caller's clip is saved and the appearance's state given an empty one, so the
        // appearance can draw outside the previous clip path. It is restored at the end.
        clipState[0] = ctmStore.getClipState();
        context.gs.setClipState(new ClipState());

        //when printing, draw the appearance as an image
        if (isPrinting) {

            //work out size in pixels
            int w = (int) (boundingBox[2] - boundingBox[0]);
            // When printing, the form is rendered into a BufferedImage of the rectangle's
            // truncated width and height; a zero or negative size skips drawing.
            int h = (int) (boundingBox[3] - boundingBox[1]);

            if (w > 0 && h > 0) {

                BufferedImage currentImage = ImageDrawer.renderImageToBuffer(
                        xobj, //Form XObject
                        0, 0, w, h,
                        true,
                        context.objectReader,
                        context.renderState,
                        0, 0);

                // The image CTM uses a quarter of the pixel size by integer division, e.g. width
                // 201 gives 50, and its translation row is then set to the same origin used for
                // vector drawing.
                context.gs.CTM = new float[][]{
                    {currentImage.getWidth() / 4, 0, 1},
                    {0, currentImage.getHeight() / 4, 1},
                    {0, 0, 0}
                };

                //position the image
                context.gs.x = newX;
                context.gs.y = newY;
                context.gs.CTM[2][0] = newX;
                context.gs.CTM[2][1] = newY;

                context.renderer.drawImage(context.renderState.getPageRotation(), currentImage,
                        context.gs, false, currentAnnot.getObjectRef(), 0, -3);

                // A second drawImage call with a different last argument is made only when the
                // renderer reports option 44.
                if (context.renderer.hasOption(44)) {
                    context.renderer.drawImage(context.renderState.getPageRotation(), currentImage,
                            context.gs, false, currentAnnot.getObjectRef(), 0, -2);
                }
            }

        } else if (tmpData != null) {

            // For on-screen drawing, formBoundingBox is set only while the stream is decoded; any
            // "Resources" entry in N's other dictionaries is pushed and read before decoding.
            context.formBoundingBox = boundingBox;

            if (N != null) {
                final PdfDictionary newRes = (PdfDictionary) N.getOtherDictionaries().get("Resources");
                if (newRes != null) {
                    context.resources.push(newRes);
                    context.readResources(newRes, false);
                }
            }

            context.decodeStream(tmpData, false);

            context.formBoundingBox = null;

        }

        // The avoid area is cleared before the state goes back to the renderer with the final flag
        // set; then the caller's state, its clip and the unlock are restored.
        context.gs.setAvoidArea((Area) null);

        context.renderer.setGraphicsState(context.gs, null, true);

        //restore Graphics state
        context.gs = ctmStore;

        //turn clipping back on
        context.gs.setClipState((ClipState) clipState[0]);
        context.renderState.setLocked(false);
    }
}
