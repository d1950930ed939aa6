// Stands in for the document-viewer host's API.
package ji.filter;

import ji.annotate.api.AnnotationFactory;
import ji.conversation.Conversation;
import ji.logging.jiLogger;

/**
 * What the host offers a filter: its log, temporary folder, image store, user conversation and
 * annotation factory.
 */
public class FilterHost {
    private final jiLogger logger = new jiLogger();
    private final ImageStore imageStore = new ImageStore(logger);
    private final Conversation conversation = new Conversation(System.in);
    private final AnnotationFactory annotationFactory = new AnnotationFactory();

    public jiLogger getLogger() {
        return logger;
    }

    public String getTempDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    public ImageStore getImageStore() {
        return imageStore;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public AnnotationFactory getAnnotationFactory() {
        return annotationFactory;
    }
}
