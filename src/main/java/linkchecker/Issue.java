package linkchecker;

import java.io.Serializable;

import linkchecker.interfaces.BaseFilter;

/**
 * A data class representing an Issue with a resource.
 *
 * A resource may have multiple instances of this class associated with it, each
 * identifying a particular issue.
 *
 * The category property identifies the component that created this issue and
 * not the class that will actually be used to handle the data.
 *
 */
public final class Issue implements Serializable {

    /**
     * Kept fixed so serialised instances stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private final String category;

    private final String type;

    private final Severity severity;

    private final String message;

    private final int line;

    private final int column;

    /**
     * Creates a new instance with the specified parameters, using the canonical
     * name of the given class as the category
     */
    public Issue(
            Severity severity,
            Class<? extends BaseFilter> category,
            String type,
            String message,
            int line,
            int column) {
        // A null class throws NullPointerException here. getCanonicalName returns null for
        // anonymous and local classes, so such filters get a null category.
        this(severity, category.getCanonicalName(), type, message, line, column);
    }

    /**
     * Creates a new instance with the specified parameters without referencing
     * the class defintion.
     */
    public Issue(
            Severity severity,
            String category,
            String type,
            String message,
            int line,
            int column) {
        // No argument is checked; nulls are stored as given and returned by the getters.
        this.category = category;
        this.type = type;
        this.severity = severity;
        this.message = message;
        // Callers with no position in the source pass 0 for both line and column.
        this.line = line;
        this.column = column;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public Severity getSeverity() {
        return this.severity;
    }

    public String getMessage() {
        return message;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
