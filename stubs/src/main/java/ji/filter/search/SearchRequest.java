// Stands in for the document-viewer host's API.
package ji.filter.search;

/**
 * The terms the user searches for.
 */
public class SearchRequest {
    private final String[] terms;

    public SearchRequest(String... terms) {
        this.terms = terms;
    }

    public boolean isMultiTerm() {
        return terms.length > 1;
    }

    public String[] getTerms() {
        return terms;
    }

    public String getTerm() {
        return terms[0];
    }
}
