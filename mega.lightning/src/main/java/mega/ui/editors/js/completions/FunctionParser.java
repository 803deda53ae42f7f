package mega.ui.editors.js.completions;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Tern type string: "fn(a: number, b: fn(x: ?)) -> string" gives the kind FUNCTION, the
 * arguments a and b and the return type string.
 */
public class FunctionParser {

	/**
	 * The kind of value a completion names.
	 */
	public enum Type {
		FUNCTION, OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, UNKNOWN
	}

	private final Type type;
	private final List<String> args = new ArrayList<>();
	private String returnType;

	public FunctionParser(String ternType) {
		this.type = kind(ternType);
		if (type == Type.FUNCTION) {
			int close = matching(ternType, 2);
			for (String arg : split(ternType.substring(3, close))) {
				int colon = arg.indexOf(':');
				args.add((colon < 0 ? arg : arg.substring(0, colon)).trim());
			}
			String rest = ternType.substring(close + 1).trim();
			if (rest.startsWith("->")) {
				returnType = rest.substring(2).trim();
			}
		}
	}

	private static Type kind(String t) {
		if (t == null || t.isEmpty() || "?".equals(t)) {
			return Type.UNKNOWN;
		}
		if (t.startsWith("fn(")) {
			return Type.FUNCTION;
		}
		if (t.startsWith("[")) {
			return Type.ARRAY;
		}
		if ("string".equals(t)) {
			return Type.STRING;
		}
		if ("number".equals(t)) {
			return Type.NUMBER;
		}
		if ("bool".equals(t)) {
			return Type.BOOLEAN;
		}
		return Type.OBJECT;
	}

	/** The index of the bracket closing the one at open, or the end of the string. */
	private static int matching(String s, int open) {
		int depth = 0;
		for (int i = open; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				if (--depth == 0) {
					return i;
				}
			}
		}
		return s.length();
	}

	/** Splits at the commas outside brackets. */
	private static List<String> split(String s) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		int from = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				depth--;
			} else if (c == ',' && depth == 0) {
				parts.add(s.substring(from, i));
				from = i + 1;
			}
		}
		if (!s.trim().isEmpty()) {
			parts.add(s.substring(from));
		}
		return parts;
	}

	public Type getType() {
		return type;
	}

	/** The argument names of a function, else empty. */
	public List<String> getArgs() {
		return args;
	}

	/** The return type of a function, or null. */
	public String getReturnType() {
		return returnType;
	}
}
