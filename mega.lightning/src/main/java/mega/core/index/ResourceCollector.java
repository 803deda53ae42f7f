/*
 * Walks workspace resource proxies and turns indexable files into deltas: files whose extension
 * maps to a model Type, plus .js, .css and pom.xml. Whether a file counts as present or removed
 * depends on whether its project has the Lightning nature, which is looked up once per project and
 * cached. ws.shouldContinue decides whether each resource's children are visited.
 */
package mega.core.index;

import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import mega.core.index.AuraWorkspace.Delta;
import mega.core.model.Type;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.runtime.CoreException;

final class ResourceCollector implements IResourceProxyVisitor {
	private final List<Delta> deltas = new ArrayList<>();
	private AuraWorkspace ws;
	private ConcurrentMap<IProject, Boolean> cache;
	private Function<IProject, Boolean> loader;
	/**
	 * In initial mode, files in non-Lightning projects are skipped instead of being recorded as
	 * removals.
	 */
	private boolean intial;

	ResourceCollector(AuraWorkspace ws, boolean intial) {
		this.ws = ws;
		this.intial = intial;
		this.cache = new ConcurrentHashMap<>();
		this.loader = project -> ws.hasLightningNature(project);
	}

	@Override
	public boolean visit(IResourceProxy proxy) throws CoreException {

		if (proxy.getType() == IResource.FILE) {
			String name = proxy.getName();
			List<String> dots = Splitter.on('.').splitToList(name);
			// Names with no dot, such as "Makefile", are never collected.
			if (dots.size() > 1) {
				String ext = dots.get(dots.size() - 1);
				Type t = Type.findType(ext);
				if (t != null) {
					add(proxy);
				}
				else  // js
					if ("js".equalsIgnoreCase(ext)) {
						add(proxy);
					}
					 else // css
					if ("css".equalsIgnoreCase(ext)) {
						add(proxy);
					} else// pom.xml
					if ("pom.xml".equals(name)) {
						add(proxy);
					}
			}
		}
		return ws.shouldContinue(proxy);
	}

	private void add(IResourceProxy proxy) {
		IFile f =(IFile)proxy.requestResource();
		if (cache.computeIfAbsent(f.getProject(),loader).booleanValue()){
			deltas.add(new Delta(f, false));
		}
		else if (!intial){
			// Outside an initial scan, a file whose project lacks the nature becomes a removal
			// delta, so stale index entries are cleared.
			deltas.add(new Delta(f, true));
		}
	}

	public List<Delta> getDelta() {
		return deltas;
	}
}
