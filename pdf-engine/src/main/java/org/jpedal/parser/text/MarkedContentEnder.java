/*
 * Closes one marked-content level. It clears the clip if this depth is in hiddenLayerIds and
 * lowers the nesting depth. Drawing is then re-enabled when no layer state exists, the depth is
 * back to 0, or the new depth was opened with drawing on.
 */
package org.jpedal.parser.text;

import org.jpedal.objects.GraphicsState;
import org.jpedal.parser.RenderState;
import org.jpedal.render.Renderer;

public class MarkedContentEnder {

    public static void endMarkedContent(Renderer current, GraphicsState currentGraphicsState, RenderState state) {

        if(state.hiddenLayerIds.contains(state.getNestingDepth())){
            currentGraphicsState.setClip(null);
            current.updateClip(currentGraphicsState, null, true);
        }
        state.setNestingDepth(state.getNestingDepth()-1);

        //drawing is on again once back at a visible depth
        state.setCacheEnabled(state.layerState==null || state.getNestingDepth()==0 ||
                state.getPendingObjects().contains(state.getNestingDepth()));
    }
}
