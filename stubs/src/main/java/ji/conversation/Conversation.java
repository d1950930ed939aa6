// Stands in for the document-viewer host's API.
package ji.conversation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Asks the user for values on standard input; the prompts go to standard error.
 * End of input cancels the conversation.
 */
public class Conversation {
    private static final Map<String, String> TEXTS = Map.of(
            "pdfOpenSecurity", "This PDF is protected. Password: ",
            "pdfOpenSecurityRetry", "Wrong password, try again. Password: ",
            "pdfOpenSecurityFailed", "The password was not accepted.");

    private final BufferedReader in;
    private String value;
    private boolean cancelled;

    public Conversation(InputStream in) {
        this.in = new BufferedReader(new InputStreamReader(in));
    }

    /**
     * Shows the prompt with this id and reads the reply, the value of the conversation.
     */
    public void prompt(String id) {
        System.err.print(TEXTS.getOrDefault(id, id + ": "));
        System.err.flush();
        try {
            value = in.readLine();
        } catch (IOException e) {
            value = null;
        }
        if (System.console() == null) {
            // the reply typed into a pipe is not echoed: end the prompt's line
            System.err.println();
        }
        cancelled = value == null;
    }

    public String getValue(String name) {
        return value;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void showMessage(String id) {
        System.err.println(TEXTS.getOrDefault(id, id));
    }

    /**
     * Ends the conversation, so that the next one starts afresh.
     */
    public void finish() {
        value = null;
        cancelled = false;
    }
}
