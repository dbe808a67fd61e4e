/*
 * Runs the Nu HTML validator over a page and turns each validator message into an Issue on the
 * resource. The validator reports through a MessageEmitterAdapter to the inner collector. That
 * collector gathers each message's text into one reused buffer, then records it with its start
 * line and column. Any exception during setup or validation becomes a single "Parse Error" issue
 * instead.
 */
package linkchecker.contentfilters;

import java.io.InputStream;

import linkchecker.Issue;
import linkchecker.Severity;
import linkchecker.WebResource;

import nu.validator.messages.MessageEmitter;
import nu.validator.messages.MessageEmitterAdapter;
import nu.validator.messages.MessageTextHandler;
import nu.validator.messages.types.MessageType;
import nu.validator.source.SourceCode;
import nu.validator.validation.SimpleDocumentValidator;
import nu.validator.xml.SystemErrErrorHandler;

import org.xml.sax.InputSource;

/**
 * Check document for HTML validity with the regular Nu Validator. CSS messages are reported as their own type.
 */
public final class NuValidator extends SelfHostHTMLOnlyContentFilter {
	@Override
	protected void actualCheckContents(final InputStream content, final WebResource resource) {
		try {
			final InputSource source = new InputSource(content);
			final SimpleDocumentValidator validator = new SimpleDocumentValidator(true, false, false);
			// The collector at the end receives every message the adapter emits. It is bound to
			// this resource, so all issues land there.
			final MessageEmitterAdapter adapter = new MessageEmitterAdapter(null, new SourceCode(), false, null, 0,
					true, new LinkCheckerMessageCollector(resource));
			validator.setUpMainSchema("http://s.validator.nu/html5-all.rnc", new SystemErrErrorHandler());
			validator.setUpValidatorAndParsers(adapter, false, false);
			adapter.start(resource.getUri().toASCIIString());
			adapter.setErrorsOnly(false);

			validator.checkHtmlInputSource(source);
		} catch (Exception ex) {
			resource.addIssue(new Issue(Severity.ERROR, NuValidator.class, "Parse Error",
					"Error validating HTML: " + ex.getMessage(), 0, 0));
		}
	}

	/**
	 * Relies on the call order startMessage, then text, then endMessage. startMessage records the
	 * position and type and clears the shared buffer, so the text of one message never leaks into
	 * the next.
	 */
	private static final class LinkCheckerMessageCollector extends MessageEmitter {

		private final WebResource resource;
		private final StringBuilder message;
		private MessageType messageType;
		private int line;
		private int col;

		LinkCheckerMessageCollector(final WebResource resource) {
			this.resource = resource;
			message = new StringBuilder(500);
			messageType = null;
			line = 0;
			col = 0;
		}

		@Override
		public void startMessage(final MessageType type, final String systemId, final int startLine, final int startCol,
				final int endLine, final int endCol, final boolean precise) {
			line = startLine;
			col = startCol;
			messageType = type;
			message.setLength(0);
		}

		@Override
		public MessageTextHandler startText() {
			// The handler appends into this collector's buffer, which endMessage then reads.
			return new MessageBufferHandler(message);
		}

		@Override
		public void endMessage() {
			final String messageString = message.toString();
			final Severity severity;
			final String type;
			// Maps message kinds to issues. "non-document-error" becomes ERROR, typed by its
			// presentation name. "info" becomes WARNING when the subtype is "warning", otherwise
			// INFO. Anything else becomes ERROR. Except for non-document errors, a message text
			// starting with "CSS:" is typed CSS, otherwise HTML.
			switch (messageType.getSuperType()) {
				case "non-document-error":
					severity = Severity.ERROR;
					type = String.valueOf(messageType.getPresentationName());
					break;
				case "info":
					severity = "warning".equals(messageType.getSubType()) ? Severity.WARNING : Severity.INFO;
					type = messageString.startsWith("CSS:") ? "CSS" : "HTML";
					break;
				case "error":
				default:
					severity = Severity.ERROR;
					type = messageString.startsWith("CSS:") ? "CSS" : "HTML";
					break;
			}

			resource.addIssue(new Issue(severity, NuValidator.class, type, messageString, line, col));
		}
	}

	/**
	 * Renders rich message text as plain text. Code spans become backtick-quoted, and a link with
	 * href h and text t becomes `[h|t]`.
	 */
	private static final class MessageBufferHandler implements MessageTextHandler {

		private final StringBuilder message;

		MessageBufferHandler(final StringBuilder message) {
			this.message = message;
		}

		@Override
		public void characters(final char[] chars, final int start, final int length) {
			message.append(chars, start, length);
		}

		@Override
		public void startCode() {
			message.append('`');
		}

		@Override
		public void endCode() {
			message.append('`');
		}

		@Override
		public void startLink(final String href, final String title) {
			message.append('[').append(href).append('|');
		}

		@Override
		public void endLink() {
			message.append(']');
		}

	}
}
