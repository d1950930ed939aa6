/*
 * Keeps the set of hidden optional-content group ids; an id is visible unless setHidden has added
 * it.
 */
package org.jpedal.objects.layers;

import java.util.HashSet;
import java.util.Set;

/**
 * Which optional-content groups of a document are hidden.
 */
public class LayerState {

    private final Set<String> hidden = new HashSet<>();

    public void setHidden(String id) {
        hidden.add(id);
    }

    /** whether content marked with the group named id (its name or its reference) is shown */
    public boolean isVisible(String id, boolean isName) {
        // isName does not change the result; names and references are looked up in the same set.
        return !hidden.contains(id);
    }
}
