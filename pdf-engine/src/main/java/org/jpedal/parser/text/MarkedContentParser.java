/*
 * Parses the operands of a marked-content operator into a MarkedContentDictionary and opens a new
 * nesting level. readMarkedContent scans from offset for a '<', meaning inline properties read
 * with ParseContext, or for a following BDC, meaning a named-properties form. When layers exist
 * and drawing is on, startMarkedContent finds the optional-content name, sets drawing from that
 * layer's visibility, and records the depth as pending if drawing stays on. Each call is paired
 * with MarkedContentEnder.endMarkedContent, which lowers the depth and clears the clip.
 */
package org.jpedal.parser.text;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

import org.jpedal.io.ParseContext;
import org.jpedal.io.ResourceFactory;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.raw.MarkedContentDictionary;
import org.jpedal.objects.raw.PdfDictionary;
import org.jpedal.parser.RenderState;
import org.jpedal.render.Renderer;

public class MarkedContentParser {

    public static PdfDictionary readMarkedContent(int offset, int operatorPos, byte[] stream, String tag,
                                                  GraphicsState currentGraphicsState, ResourceFactory resFact, Renderer current,
                                                  RenderState state) {

        PdfDictionary props=new MarkedContentDictionary(tag);
        props.setObjectType(1184787);
        byte[] data=stream;
        boolean isInline=true;
        int start=offset;

        // look for properties start
        int pos=start;
        // pos starts at 1 or more because data[pos-1] is read.
        if(pos<1){
            pos=1;
        }

        // Stops at the first '<' or at the byte before 'BDC'; readDictionary then starts at pos+1.
        while(pos<data.length) {
            if(data[pos]== '<'||data[pos-1]== '<') {
                break;
            }else if(data[pos+1]=='B'&&data[pos+2]=='D'&&data[pos+3]=='C') {
                isInline=false;
                break;
            }
            pos=pos+1;
        }

        //check bdc or inline
        if(isInline) {
            ParseContext parser = new ParseContext(resFact.getObjectReader());
            parser.setOffset(operatorPos);
            parser.readDictionary(props, pos+1, data);
        }

        startMarkedContent(props, currentGraphicsState, current, operatorPos, data, isInline, start, state);

        return props;
    }

    private static void startMarkedContent(PdfDictionary props, GraphicsState currentGraphicsState,
                                    Renderer current, int i, byte[] stream, boolean isInline, int start, RenderState state) {

        // The depth rises on every start, even without layer state, so that end calls stay
        // balanced.
        state.setNestingDepth(state.getNestingDepth()+1);

        if(state.layerState!=null && state.isCacheEnabled()) {
            String id="";
            if(isInline) {
                id = props.getTextValue(7955);

                if (id == null) {
                    //also check in nested dict
                    PdfDictionary properties =
                            props.getDictionary(826881374);
                    if (properties != null)
                        id = properties.getNameValue(960773209);
                }
                // Every inline start records its depth, so the matching end call clears the clip.
                state.hiddenLayerIds.add(state.getNestingDepth());

                // Example: ref [10,20,110,220] with CTM translation (0,0) gives a 100 by 200
                // rectangle at (10,20); the CTM translation is subtracted from width and height,
                // and a rectangle without positive size is ignored.
                float[] ref = props.getFloatArray(303185736);
                if (ref != null) {
                    Area ap = new Area(new Rectangle2D.Float(ref[0], ref[1],
                            -currentGraphicsState.CTM[2][0] + (ref[2] - ref[0]),
                            -currentGraphicsState.CTM[2][1] + (ref[3] - ref[1])));
                    if (ap.getBounds().getWidth() > 0 && ap.getBounds().getHeight() > 0) {
                        currentGraphicsState.setClip(ap);
                        current.updateClip(currentGraphicsState, ap, true);
                        props.setArea(ap);
                    }
                }
            } else id=readContentName(i, stream, start, id);

            // Without a name, drawing keeps its current state.
            if (id != null && !id.isEmpty()) {
                state.setCacheEnabled(state.layerState.isVisible(id, true));
            }
            // Depths opened with drawing on are remembered so that endMarkedContent can switch
            // drawing back on when returning to them.
            if (state.isCacheEnabled()){
                state.getPendingObjects().add(state.getNestingDepth());
            }
        }
    }


    /**
     * Takes the first name after each '/OC' found before operator position i, ending at white
     * space or '/'. For example, "/OC /L1 BDC" gives "L1". The last match wins, and id is returned
     * unchanged when there is none.
     */
    private static String readContentName(int i, byte[] stream, int start, String id) {
        for(int j=start;j<i;j++){
            if(stream[j]=='/' && stream[j+1]=='O' && stream[j+2]=='C'){
                j=j+2;

                while(stream[j]!='/') j++;
                j++;
                int startPos=j,count=0;
                while(j<i){

                    j++;
                    count++;

                    if(stream[j]=='\r'||stream[j]=='\n'||stream[j]==' '||
                            stream[j]=='/') break;
                }
                id=new String(stream,startPos,count);
            }
        }
        return id;
    }
}
