package mega.core.js;

import com.eclipsesource.v8.NodeJS;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mega.core.JSCore;
import mega.core.index.AuraWorkspace;
import mega.core.model.AuraElement;
import mega.core.model.IAuraModelElement;
import mega.core.model.JSFile;
import mega.core.model.Type;
import mega.core.v8.INodeExecutor;
import mega.core.v8.extension.INodeContribution;
import mega.ui.js.AuraJSImageProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;

/**
 * Exposes Aura workspace lookups to the ternjs server.
 */
@SuppressWarnings("unused")
public class AuraServer implements INodeContribution {
	public static AuraServer get() {
		return JSCore.instance().getContribution("mega.js.tern.aura", AuraServer.class);
	}

	public AuraServer() {}

	/**
	 * Initialize the plugin and make the API methods available
	 * 
	 * @param node
	 */
	@Override
	public void init(final INodeExecutor node) {
		node.addImageProvider(new AuraJSImageProvider());
		// Registration runs through invokeNodeSync, so the methods are available to node before
		// init returns.
		node.invokeNodeSync((NodeJS r) -> {
			final AuraServer self = this;
			
			// The exported names must match what the tern-side script calls. The Class arrays must
			// list the Java parameter types in signature order.
			node.registerJavaMethod(self, "getLibrary", "getLibrary", new Class[] { String.class, String.class });
			node.registerJavaMethod(self, "getComponentForJS", "getComponentForJS", new Class[] { String.class });
			node.registerJavaMethod(self, "getLibraryForJS", "getLibraryForJS", new Class[] { String.class });
			return null;
		});
	}

	@Override
	public void dispose(INodeExecutor executor) {

	}

	/**
	 * Attempts to find the {@link IFile} for the provided component name.
	 * 
	 * @param context
	 * @param fullName
	 * @return null if element is not found, the normalized path otherwise.
	 */
	public String getLibrary(String context, String fullName) {
		// The first segment of the context path names the project, so "/proj/src/a.js" looks the
		// element up in "proj".
		Path p = new Path(context);
		String project = p.segment(0);
		IProject prj = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
		AuraElement element = AuraWorkspace.get().findElementByFullName(prj, fullName);
		if (element != null) {
			final IFile file = (IFile) element.getAdapter(IFile.class);
			if (file != null) {
				// Path relative to the workspace root.
				return file.getFullPath().makeRelative().toString();
			}
		}
		return null;
	}
	
	/**
	 * Given a JS file, returns null if the JSFile is not part of a Library, otherwise
	 * the path of the library.
	 * 
	 * @param jsFile
	 * @return null or the path of the library
	 */
	public String getLibraryForJS(String jsFile) {
		// Lookups use workspace-absolute paths, so "proj/lib/a.js" becomes "/proj/lib/a.js". An
		// already absolute path is left unchanged.
		if (!jsFile.startsWith("/")) {
			jsFile = "/" + jsFile;
		}
		final IAuraModelElement js = AuraWorkspace.get().findElementByPath(jsFile);
		if (js instanceof JSFile) {
			final AuraElement ae = ((JSFile)js).getComponent();
			// Only a library owner yields a path here. JS that belongs to a component returns
			// null.
			if (ae != null && ae.getType() == Type.LIBRARY) {
				IFile file = (IFile) ae.getAdapter(IFile.class);
				if (file != null) {
					// Path relative to the workspace root.
					return file.getFullPath().makeRelative().toString();
				}
			}
		}
		return null;
	}
	
	/**
	 * Given a JS file, returns null if the JSFile is not part of a Component, otherwise
	 * the path of the component.
	 * 
	 * @param jsFile
	 * @return null or the path of the component
	 */
	public String getComponentForJS(String jsFile) {
		if (!jsFile.startsWith("/")) {
			jsFile = "/" + jsFile;
		}
		final IAuraModelElement js = AuraWorkspace.get().findElementByPath(jsFile);
		if (js instanceof JSFile) {
			final AuraElement ae = ((JSFile)js).getComponent();
			// Only a component owner yields a path here. JS that belongs to a library returns
			// null.
			if (ae != null && ae.getType() == Type.COMPONENT) {
				IFile file = (IFile) ae.getAdapter(IFile.class);
				if (file != null) {
					// Path relative to the workspace root.
					return file.getFullPath().makeRelative().toString();
				}
			}
		}
		return null;
	}

	/**
	 * Inform ternjs about files that already exist.
	 * 
	 * @param lib
	 * @param jsToLib
	 * @param jsToCmp
	 * @param unloadDefs
	 */
	public Map<String, Object> queryInit(final Map<String, Object> lib, final Map<String, Object> jsToLib, final Map<String, Object> jsToCmp, final boolean unloadDefs) {
		final Map<String, Object> doc = new HashMap<>();
		doc.put("type", "ideInit");
		doc.put("unloadDefs", unloadDefs);
		doc.put("lib", lib);
		doc.put("jsToLib", jsToLib);
		doc.put("jsToCmp", jsToCmp);

		// Inform ternjs of the workspace root and where each project is located.
		doc.put("wsroot", ResourcesPlugin.getWorkspace().getRoot().getLocation().toString());
		final IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		Map<String, Object> prjMap = new HashMap<String, Object>(); 
		for (final IProject p : projects) {
			prjMap.put(p.getName(), p.getLocation().toString());
		}
		doc.put("pmap", prjMap);
		
		// The document goes to the server wrapped under a single "query" key.
		return JSCore.instance().getTernServer().request(Collections.singletonMap("query", doc));
	}
	
	/**
	 * Tells the tern server whether to perform filtering of results or not.
	 * 
	 * @param shouldFilter
	 */
	public void enableFiltering(final boolean shouldFilter) {
		final Map<String, Object> doc = new HashMap<>();
		// This uses the same "ideInit" type as queryInit but carries only the filtering flag. The
		// server's reply is ignored.
		doc.put("type", "ideInit");
		doc.put("shouldFilter", shouldFilter);
		JSCore.instance().getTernServer().request(Collections.singletonMap("query", doc));
	}
	
}
