package linkchecker.contentfilters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import linkchecker.WebResource;
import linkchecker.interfaces.ContentFilter;

/**
 * Write pages to filesystem.
 */
public class StoreContents implements ContentFilter {

	private final Set<String> hosts = new HashSet<>(8);

	@Override
	public final void init(final Set<URI> paths) {
		hosts.addAll(paths.stream().map(URI::getHost).filter(Objects::nonNull).collect(Collectors.toList()));
	}

	/**
	 * Copy the document to a file below a directory named after scheme and host, skipping paths under /out/link/
	 * and /out/mobile/.
	 *
	 * @param content a stream containing the document contents
	 * @param resource a representation of the resource/download request
	 */
	@Override
	public void examineContents(final InputStream content, final WebResource resource) {
		final URI uri = resource.getUri();

		// An empty path, e.g. a start address without a trailing slash, is stored like the root "/".
		String fileName = uri.getPath().isEmpty() ? "/" : uri.getPath();
		// Slashes are flattened, so /a/b.html becomes _a_b.html. The skip prefixes below therefore
		// carry underscores.
		fileName = fileName.replace('/', '_');
		if (fileName.startsWith("_out_link_") || fileName.startsWith("_out_mobile_")) {
			return;
		}

		// Drops the leading underscore, e.g. _a_b.html becomes a_b.html. The root path "/" stays
		// "_".
		if (fileName.length() > 1) {
			fileName = fileName.substring(1);
		}
		// Paths are relative to the working directory, e.g. https/host/a_b.html.
		fileName = uri.getScheme() + '/' + uri.getHost() + '/' + fileName;

		try {
			final File file = new File(fileName);
			file.getParentFile().mkdirs();
			file.createNewFile();
			// A repeated fetch overwrites the file. Write failures are printed and otherwise
			// ignored.
			Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
