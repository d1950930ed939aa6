// Stands in for the document-viewer host's API.
package ji.filter;

/**
 * A filter whose work the host can pause and resume.
 */
public interface PausableFilter {

    void pause();

    void resume();
}
