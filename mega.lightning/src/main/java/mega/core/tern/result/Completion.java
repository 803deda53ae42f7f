package mega.core.tern.result;

import java.util.Map;

/**
 * One completion of a Tern "completions" query.
 */
public class Completion {
	/** The completed name. */
	public String name;
	/** Tern's type, e.g. "fn(cmp: ?) -> number", or null. */
	public String type;
	/** The file (workspace-relative path) or definition set the name comes from, or null. */
	public String origin;
	/** Its documentation, or null. */
	public String doc;

	public static Completion from(Map<String, ?> map) {
		final Completion c = new Completion();
		c.name = (String) map.get("name");
		c.type = (String) map.get("type");
		c.origin = (String) map.get("origin");
		c.doc = (String) map.get("doc");
		return c;
	}
}
