package mega.nio.fs;

import java.net.URI;

/**
 * Splits a URI string into its scheme and the rest, so that one part can be swapped while the
 * other is kept as written (still encoded).
 */
public class URIUtil {

	/**
	 * A URI as scheme and path, where path is everything after "scheme:" (for an opaque URI such as
	 * jar:file:///a.jar!/x that is file:///a.jar!/x). Instances are immutable.
	 */
	public static class PURI {

		public final String scheme;

		public final String path;

		public PURI(String scheme, String path) {
			this.scheme = scheme;
			this.path = path;
		}

		public PURI setScheme(String scheme) {
			return new PURI(scheme, path);
		}

		public PURI setPath(String path) {
			return new PURI(scheme, path);
		}

		public URI toURI() {
			return URI.create(scheme == null ? path : scheme + ":" + path);
		}

		@Override
		public String toString() {
			return toURI().toString();
		}
	}

	/**
	 * The scheme ends at the first ':' that comes before any '/', '?' or '#'; a string without one
	 * has a null scheme and is all path.
	 */
	public static PURI parse(String uri) {
		int colon = uri.indexOf(':');
		int stop = indexOfAny(uri, "/?#");
		if (colon <= 0 || (stop >= 0 && stop < colon)) {
			return new PURI(null, uri);
		}
		return new PURI(uri.substring(0, colon), uri.substring(colon + 1));
	}

	private static int indexOfAny(String s, String chars) {
		for (int i = 0; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) >= 0) {
				return i;
			}
		}
		return -1;
	}
}
