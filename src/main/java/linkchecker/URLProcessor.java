package linkchecker;

import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import linkchecker.interfaces.BaseFilter;
import linkchecker.interfaces.ContentFilter;
import linkchecker.interfaces.DeferredFilter;
import linkchecker.interfaces.ResourceSource;
import linkchecker.interfaces.URLFilter;

/**
 * A Processor that provides a single queue for WebResources, tracks submitted
 * items by URI based on the presence of matching key<br/>
 *
 */
final class URLProcessor extends ThreadGroup implements ResourceSource {

    static final Logger LOGGER = Logger.getLogger(URLProcessor.class.getName());

    /**
     * The standard delay to use when waiting for URLs
     */
    public static final long QUEUE_TIMEOUT = 10L;

    /**
     * Numbers worker names from 1 across all startThreads calls.
     */
    private final AtomicInteger threadCounter = new AtomicInteger();

    /**
     * Holds at most 256,000 waiting resources. When full, submit blocks, retrying every
     * QUEUE_TIMEOUT seconds.
     */
    private final ArrayBlockingQueue<WebResource> queue = new ArrayBlockingQueue<>(256_000);

    /**
     * Every URI ever submitted, without fragment, including those whose scheme is never queued.
     * submit synchronises on this map.
     */
    private final Map<URI, WebResource> history = new HashMap<>(1_000_000);

    private final List<URLFilter> urlFilters = new ArrayList<>(8);

    private final List<ContentFilter> contentFilters = new ArrayList<>(8);

    private final List<DeferredFilter> deferredFilters = new ArrayList<>(8);

    /**
     * Only these schemes are queued for fetching. Other URIs are recorded in history but never
     * fetched.
     */
    private final Set<String> schemes = new HashSet<>(8);

    private final Object lock = new Object();

    /**
     * Standard constructor
     */
    URLProcessor() {
        super("URLProcessors");
        schemes.add("http");
        schemes.add("https");
        schemes.add("ftp");
        schemes.add("file");
    }

    /**
     * Submit a link for processing, records the specified source resource as
     * being the origin for the requested type.
     *
     * @param originalTarget The link to submit, any fragment is removed
     * @param source The resource the link was found in, or null
     * @return The resource recorded for the link
     */
    public WebResource submit(URI originalTarget, WebResource source) {
        // Fragments are removed so page#a and page#b share one WebResource and are fetched once.
        final URI target = URLProcessor.getSanitisedUri(originalTarget);
        boolean previouslySubmitted;
        WebResource link;

        /*
         * Synchronise on the history to handle race conditions
         */
        synchronized (history) {
            // Check and insert happen under one lock, so concurrent submits of the same URI get
            // the same instance and only one of them queues it.
            previouslySubmitted = history.containsKey(target);
            if (previouslySubmitted) {
                link = history.get(target);
            } else {
                link = new WebResource(target);
                history.put(target, link);
            }
        }

        // Links are recorded even for repeat submissions, so every referring page is kept.
        if (source != null) {
            link.addSource(source);
            source.addTarget(link);
        }

        /*
         * Filter based on URL scheme before going onto the queue - unknown schemes are
         * treated as being skipped deliberately
         */
        if (this.schemes.contains(target.getScheme()) && !previouslySubmitted) {
            // Only the first submission of a URI is queued. A relative URI has a null scheme and
            // is never queued. If interrupted, the link stays in history but is not queued.
            try {
                boolean failed;
                do {
                    // Allow for timeout
                    failed = !queue.offer(link, QUEUE_TIMEOUT, TimeUnit.SECONDS);
                } while (failed);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                URLProcessor.LOGGER.log(Level.WARNING, "Interrupted attempting to queue " + link, ex);
            }
        }

        return link;
    }

    /**
     * Remove any fragment from the supplied link
     *
     * @param uri
     * @return The link sanitised
     */
    static URI getSanitisedUri(URI uri) {
        if (uri.getFragment() == null) {
            return uri;
        }

        URI sanitised = null;
        try {
            // Cuts the raw text at the first '#', so escaped characters stay as they were. On
            // failure the original URI, fragment included, is returned.
            final String noFrag = uri.toString();
            sanitised = new URI(noFrag.substring(0, noFrag.indexOf('#')));
        } catch (URISyntaxException ex) {
            LOGGER.log(Level.SEVERE, "Error removing fragment from URL", ex);
        }
        return Optional.ofNullable(sanitised).orElse(uri);
    }

    /**
     * Start the specified number of threads up and performs the given tasks as
     * part of the current group.
     *
     * @param count The number of threads
     */
    void startThreads(int count) {
        // The lists passed are read-only views of the live lists, so filters offered later are
        // also seen by running workers.
        for (int i = 0; i < count; i++) {
            Thread newThread = new URLProcessingThread(this,
                    this.threadCounter.incrementAndGet(),
                    Collections.unmodifiableList(this.urlFilters),
                    Collections.unmodifiableList(this.contentFilters));
            newThread.start();
        }
    }

    /**
     * Stop all running threads and wait for them to shut down - this is a
     * blocking process.
     */
    void shutdown() {
        // Clears the queue and interrupts the whole group, repeating every 250 ms until no thread
        // is alive.
        while (this.activeCount() > 0) {
            try {
                this.queue.clear();
                this.interrupt();
                Thread.sleep(250);
            } catch (InterruptedException ex) {
                // Do nothing
            }
        }
    }

    /**
     * Block until all threads have stopped running.
     */
    void waitForCompletion() {
        // wait takes milliseconds, so activeCount is rechecked about every 10 ms. Nothing here
        // depends on notify.
        while (this.activeCount() > 0) {
            try {
                synchronized (this) {
                    if (this.activeCount() > 0) {
                        this.wait(QUEUE_TIMEOUT);
                    }
                }
            } catch (InterruptedException ex) {
                // Do nothing
            }
        }
    }

    /**
     * Get the currently submitted data as a parallel stream
     *
     * @return A parallel Stream of internal data.
     */
    Stream<WebResource> stream() {
        return history.values().parallelStream();
    }

    /**
     * Offer a filer to handle different link types
     *
     * @param filter
     */
    void offerFilter(BaseFilter filter) {
        // A filter implementing several interfaces joins each matching list.
        if (filter instanceof URLFilter) {
            this.urlFilters.add((URLFilter) filter);
        }

        if (filter instanceof ContentFilter) {
            this.contentFilters.add((ContentFilter) filter);
        }

        if (filter instanceof DeferredFilter) {
            this.deferredFilters.add((DeferredFilter) filter);
        }
    }

    /**
     * Dumps a report of total links and processed links to the provided stream
     *
     * @param out The stream to print to
     */
    void printStatus(final PrintStream out) {
        int total = history.size();
        int pending = queue.size();
        out.print((total - pending) + " processed\n");
        out.print(pending + " pending\n");
    }

    /**
     * Dumps a count of the links in each classification to the provided stream
     *
     * @param out The stream to print to
     */
    void printStats(final PrintStream out) {
        Map<PageClassification, Long> buckets = stream()
                .collect(Collectors.groupingBy(WebResource::getType, Collectors.counting()));
        long all = buckets.values().stream().reduce(0L, Long::sum);
        // Everything except UNCHECKED counts as examined: 100 resources with 20 unchecked print
        // 80. SUCCESS is included here and has no line of its own.
        out.println("Examined        " + (all - buckets.getOrDefault(PageClassification.UNCHECKED, 0L)));

        out.println("=====");
        out.println("Broken (5XX):   " + buckets.getOrDefault(PageClassification.ERROR, 0L));
        out.println("Redirect (3XX): " + buckets.getOrDefault(PageClassification.REDIRECT, 0L));
        out.println("Failed:         " + buckets.getOrDefault(PageClassification.UNKNOWN, 0L));
        out.println("=====");
        out.println("To Check:       " + buckets.getOrDefault(PageClassification.UNCHECKED, 0L));
    }

    public WebResource poll() throws InterruptedException {
        // Returns null after QUEUE_TIMEOUT seconds with an empty queue. Workers stop on that null.
        return this.queue.poll(QUEUE_TIMEOUT, TimeUnit.SECONDS);
    }

    @Override
    public Optional<WebResource> getResource(URI uri) {
        // History keys have no fragment, so a URI with a fragment is not found.
        return Optional.ofNullable(history.get(uri));
    }

    public void processDeferredFilters() {
        // Each deferred filter gets its own parallel stream over all resources, and the filters
        // themselves may run concurrently.
        this.deferredFilters
                .parallelStream()
                .forEach(filter -> filter.analyse(history.values().parallelStream(), this));
    }

}
