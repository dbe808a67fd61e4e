package linkchecker;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import linkchecker.interfaces.BaseFilter;
import linkchecker.interfaces.Reporter;
import linkchecker.logger.CheckstyleReporter;

/**
 * Main class for linkchecker, this sets up and initiates the URLProcessor
 */
public final class LinkChecker {

	private static final Logger LOGGER = Logger.getLogger(LinkChecker.class.getName());

	/**
	 * The default value for thread counts
	 */
	public static final int DEFAULT_THREAD_COUNT = 16;

	/**
	 * @param args
	 *            Command-line arguments are used to set the namespaces to search,
	 *            the filters and initial starting URLs
	 */
	public static void main(final String... args) {
		// At least one filter and one URL are needed, so shorter input prints usage and exits with
		// status 1.
		if (args.length < 2) {
			System.err.println(
					"args: [--count=<thread count>] [--namespace=<namespace> ...] <filter> [<filter> ...] <url> [<url> ...]");
			System.exit(1);
		}
		LinkChecker checker = new LinkChecker(args, System.err);
		checker.run();
	}

	/**
	 * Needs a public no-argument constructor. Any reflective or runtime failure is printed and
	 * becomes empty, so one bad filter is skipped rather than stopping startup.
	 */
	private static <T extends BaseFilter> Optional<T> instantiate(final Class<? extends T> clazz) {
		Optional<T> value;
		try {
			Constructor<? extends T> constructor = clazz.getConstructor();
			value = Optional.of(constructor.newInstance());
		} catch (ReflectiveOperationException | RuntimeException ex) {
			System.err.printf("Error instantiating %s: %s%n", clazz.getName(), ex.getMessage());
			value = Optional.empty();
		}
		return value;
	}

	/**
	 * Prefixes tried when resolving a filter name. All end in '.' except the empty one, which
	 * allows fully qualified names.
	 */
	private final Collection<String> namespaces = new HashSet<>(8);

	private final Set<URI> urls;

	private final Set<Class<BaseFilter>> filters;

	private final URLProcessor processor = new URLProcessor();

	private int threadCount = DEFAULT_THREAD_COUNT;

	/**
	 * Sets up the initial state from command-line arguments
	 *
	 * @param args
	 *            Command-line arguments
	 * @param log
	 *            Stream that receives the thread count and loaded filters
	 */
	public LinkChecker(final String[] args, final PrintStream log) {
		urls = new HashSet<>(args.length);
		filters = new HashSet<>(args.length);

		namespaces.add("");
		namespaces.add("linkchecker.urlfilters.");
		namespaces.add("linkchecker.contentfilters.");
		namespaces.add("linkchecker.deferredfilters.");

		// Arguments are handled in order, so a --namespace must come before the filters that need
		// it. URLs are submitted as they are seen, before any filter is attached.
		Arrays.stream(args).forEachOrdered(this::processArg);

		/*
		 * Record the number of threads in use
		 * for easy reference
		 */
		log.printf("Threads: %d%n", this.threadCount);

		/*
		 * Instantiate each remaining class which corresponds to a filter and
		 * attach this to the processor.
		 *
		 * Print information for each instantiated filter.
		 */
		filters.stream()
			.map(LinkChecker::<BaseFilter>instantiate)
			.filter(Optional::isPresent)
			.map(Optional::get)
			.peek(x -> x.init(urls))
			.peek(x -> log.printf("Filter: %s\n", x))
			.forEach(processor::offerFilter);
	}

	/**
	 * Process the supplied URLs and filters to analyse all accessible pages of the
	 * supplied URLs
	 */
	public void run() {

		/*
		 * Start a UserInputThread to attempt to read from the standard input. As this is
		 * a daemon thread it can be interrupted if necessary without causing problems.
		 */
		new UserInputThread(this.processor).start();

		/*
		 * Start the main onslaught - having set up the threadCount and offered the
		 * URLProcessor the initial set of URLs to check it's time to get moving.
		 */
		processor.startThreads(threadCount);

		// Block until all processing is finished at which point no resources should be
		// in an unchecked state
		processor.waitForCompletion();

		// Run the deferred filters now that we have all data
		processor.processDeferredFilters();

		// Written after the deferred filters so their results are included. A failure is only
		// logged, and the report is still written.
		try (ObjectOutput out = new ObjectOutputStream(new FileOutputStream("data.ser"))) {
			out.writeObject(processor.stream().collect(Collectors.toList()));
		} catch (final IOException ex) {
			LOGGER.log(Level.SEVERE, "Error serialising output data", ex);
		}

		final Reporter reporter = new CheckstyleReporter();

		// A fresh stream is taken because a stream can be consumed only once.
		try (PrintStream outputStream = new PrintStream("report.txt", StandardCharsets.UTF_8.name());) {
			reporter.report(processor.stream(), outputStream);
		} catch (final FileNotFoundException | UnsupportedEncodingException ex) {
			LOGGER.log(Level.SEVERE, "Error writing report", ex);
		}
	}

	/**
	 * The namespaces are a HashSet and findAny is used, so if a name resolves under several
	 * prefixes, which class wins is unspecified.
	 */
	private Optional<Class<BaseFilter>> findFilterClass(final String filterClass) {
		return this.namespaces.stream()
			.map(s -> findFilterClass(s, filterClass))
			.filter(Optional::isPresent)
			.findAny()
			.orElseGet(Optional::empty);
	}

	@SuppressWarnings("unchecked")
	private static Optional<Class<BaseFilter>> findFilterClass(final String namespace, final String clazz) {
		Optional<Class<BaseFilter>> value = Optional.empty();
		try {
			// A class that exists but is not a BaseFilter yields empty, so the argument falls
			// through to URL handling.
			final Class<?> classData = Class.forName(namespace + clazz);
			if (BaseFilter.class.isAssignableFrom(classData)) {
				value = Optional.of((Class<BaseFilter>) classData);
			}
		} catch (final ClassNotFoundException e) {
			// The provided class name is not a class
		}
		return value;
	}

	private void processArg(final String arg) {
		if (arg.startsWith("--count=")) {
			// A non-numeric count throws NumberFormatException out of the constructor.
			this.threadCount = Integer.parseInt(arg.replace("--count=", ""));
		} else if (arg.startsWith("--namespace=")) {
			final String namespace = arg.replace("--namespace=", "");
			// Ensures a trailing dot so prefix plus name concatenates, e.g. "my.filters" + "Foo"
			// gives "my.filters.Foo".
			if (namespace.endsWith(".")) {
				this.namespaces.add(namespace);
			} else {
				this.namespaces.add(namespace + '.');
			}
		} else {
			// Anything that is not a filter class is taken as a URI; a misspelt filter such as
			// "Foo" parses as a relative URI.
			final Optional<Class<BaseFilter>> clazz = this.findFilterClass(arg);
			if (clazz.isPresent()) {
				this.filters.add(clazz.get());
			} else {
				try {
					final URI uri = new URI(arg);
					System.err.printf("URL: %s%n", uri.toASCIIString());
					// A null source marks a starting URL.
					processor.submit(uri, null);
					urls.add(uri);
				} catch (final URISyntaxException ex) {
					System.err.print("Invalid URL: ");
					System.err.println(arg);
				}
			}
		}
	}
}
