package mega.core.index;

import mega.Activator;
import mega.core.model.AuraElement;

import org.eclipse.core.resources.IProject;

/**
 * Full names of the form "ns:name" and the project's namespace aliases.
 */
public final class NameUtil {

	private NameUtil() {
	}

	/**
	 * "ui:button" gives "ui"; a name without a colon is all namespace, and null gives null.
	 */
	public static String splitNamespace(String fullName) {
		if (fullName == null) {
			return null;
		}
		int colon = fullName.indexOf(':');
		return (colon == -1 ? fullName : fullName.substring(0, colon)).trim();
	}

	/**
	 * "ui:button" gives "button"; null without a colon.
	 */
	public static String splitName(String fullName) {
		if (fullName == null) {
			return null;
		}
		int colon = fullName.indexOf(':');
		return colon == -1 ? null : fullName.substring(colon + 1).trim();
	}

	public static String aliasToNamespace(IProject project, String alias) {
		return Activator.getDefault().getNamespaceResolver().aliasToNamespace(project, alias);
	}

	public static String namespaceToAlias(IProject project, String namespace) {
		return Activator.getDefault().getNamespaceResolver().namespaceToAlias(project, namespace);
	}

	/**
	 * The element's full name as typed in the project: with its namespace alias when the user
	 * typed an alias, else "ns:name".
	 */
	public static String getFullName(IProject project, AuraElement element, boolean isAlias, String alias) {
		if (isAlias) {
			return namespaceToAlias(project, element.getNamespace()) + ":" + element.getName();
		}
		return element.getFullname();
	}
}
