package linkchecker.logger;

import java.io.PrintStream;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import linkchecker.Issue;
import linkchecker.WebResource;
import linkchecker.interfaces.Reporter;

/**
 * Writes every resource and its issues in Checkstyle's XML format.
 */
public final class CheckstyleReporter implements Reporter {

	@Override
	public void report(final Stream<WebResource> resources, final PrintStream out) {
		try {
			// The StAX writer encodes its output as UTF-8 and escapes attribute values, so URIs
			// and messages holding ampersands, angle brackets or quotes still give well-formed
			// XML.
			final XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement("checkstyle");
			// The stream is parallel, so sort it to write the files in URI order.
			for (final WebResource resource : (Iterable<WebResource>) resources
					.sorted(Comparator.comparing(WebResource::getUri))::iterator) {
				xml.writeStartElement("file");
				xml.writeAttribute("name", resource.getUri().toString());
				for (final Issue issue : (Iterable<Issue>) resource.getIssues()::iterator) {
					xml.writeEmptyElement("error");
					xml.writeAttribute("line", String.valueOf(issue.getLine()));
					xml.writeAttribute("column", String.valueOf(issue.getColumn()));
					xml.writeAttribute("severity", issue.getSeverity().name().toLowerCase(Locale.ROOT));
					// The message is the issue type, a colon and the text, for example "HTTP 4XX:
					// Page not found (status 404)".
					xml.writeAttribute("message", issue.getType() + ": " + issue.getMessage());
					xml.writeAttribute("source", String.valueOf(issue.getCategory()));
				}
				xml.writeEndElement();
			}
			xml.writeEndElement();
			xml.writeEndDocument();
			// Closing the XMLStreamWriter does not close the underlying stream, so out stays open
			// for the caller.
			xml.close();
		} catch (final XMLStreamException ex) {
			throw new IllegalStateException("Error writing report", ex);
		}
	}
}
