/*
 * Resolves namespaces without an alias table: aliases and namespaces pass through unchanged, no
 * aliases are listed, and a file's namespace is its grandparent folder's name.
 */
package mega.core.namespace.defaults;

import java.util.Collections;
import java.util.List;

import mega.core.namespace.INamespaceResolver;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class InternalNamespaceResolver implements INamespaceResolver {

	@Override
	public String aliasToNamespace(IProject project, String alias) {
		return alias;
	}

	@Override
	public String namespaceToAlias(IProject project, String namespace) {
		return namespace;
	}

	@Override
	public String getNamespace(IProject project, IPath file) {
		// For a/b/cmp/cmp.cmp, dropping two segments leaves a/b, so the namespace is b.
		return file.removeLastSegments(2).lastSegment();
	}

	@Override
	public List<String> getAliases(IProject project) {
		return Collections.emptyList();
	}

}
