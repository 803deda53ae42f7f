/*
 * Maps between namespace aliases and namespaces for a project, lists the project's aliases, and
 * derives a file's namespace from its path.
 */
package mega.core.namespace;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public interface INamespaceResolver {
	List<String> getAliases(IProject project);

	String aliasToNamespace(IProject project, String alias);

	String namespaceToAlias(IProject project, String namespace);

	String getNamespace(IProject project, IPath file);

}
