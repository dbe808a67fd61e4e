package linkchecker;

/**
 * The severity of an {@link Issue}, matching the Checkstyle severity levels.
 */
public enum Severity {
	IGNORE, INFO, WARNING, ERROR;
}
