// Stands in for the document-viewer host's API.
package ji.annotate.api;

import java.awt.Rectangle;
import java.util.Date;

/**
 * An annotation shown by the host: a note or an icon with its text.
 */
public class Annotation {
    private final String kind;
    private final Rectangle bounds;
    private final String text;
    private String author;
    private Date created;
    private String createdBy;
    private boolean selected;
    private boolean multiSelected;
    private int state;
    private int page;

    public Annotation(String kind, Rectangle bounds, String text) {
        this.kind = kind;
        this.bounds = bounds;
        this.text = text;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setMultiSelected(boolean multiSelected) {
        this.multiSelected = multiSelected;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setCreated(Date created, String createdBy) {
        this.created = created;
        this.createdBy = createdBy;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getKind() {
        return kind;
    }

    public Rectangle getBounds() {
        return bounds;
    }

    public String getText() {
        return text;
    }

    public String getAuthor() {
        return author;
    }

    public Date getCreated() {
        return created;
    }
}
