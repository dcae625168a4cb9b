package oracle.dbtools.common.tash;

/**
 * A page template. Its callers pass it no values: it renders as written, leaving every
 * "{{name}}" placeholder for the caller to fill.
 */
public class TashTemplate {

    private final String text;

    TashTemplate(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // This is the text as loaded, placeholders included; nothing is substituted.
        return text;
    }
}
