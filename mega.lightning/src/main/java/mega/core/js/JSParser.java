/*
 * Turns JavaScript source into stored references and method records by running a bundled Node
 * parser module. init loads the parser once on the Node executor and keeps the module object in
 * loader; parse then needs that loader, reads the file, and calls the module's "parser" function
 * with the source and a library flag. The returned "strings" become JSRefs to Aura elements in the
 * same project. The returned "methods" become JSMethod records: a flat list for components, or a
 * tree walked by createChildren for libraries. dispose releases the loader on the Node thread.
 */
package mega.core.js;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.MemoryManager;
import com.eclipsesource.v8.utils.V8ObjectUtils;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mega.core.errorhandling.SFDCStatus;
import mega.core.index.AuraWorkspace;
import mega.core.model.AuraDAO;
import mega.core.model.AuraElement;
import mega.core.model.JSFile;
import mega.core.model.JSMethod;
import mega.core.model.JSRefs;
import mega.core.model.Type;
import mega.core.v8.INodeExecutor;
import mega.core.v8.extension.INodeContribution;

import org.eclipse.core.resources.IFile;
import org.osgi.framework.FrameworkUtil;

/**
 * Invoked to parse the files and then store their content.
 */
public class JSParser implements INodeContribution {

	/**
	 * Kept from init so parseJS can run its calls on the same Node executor.
	 */
	private INodeExecutor executor;
	/**
	 * Module object from parser.js; null when init failed to load it, and valid until dispose
	 * releases it.
	 */
	private V8Object loader;

	@Override
	public void init(final INodeExecutor executor) {
		this.executor = executor;
		this.loader = (V8Object) executor.invokeNodeSync((r) -> {
			@SuppressWarnings("resource")
			final MemoryManager manager = new MemoryManager(r.getRuntime());
			File tempFile = null;
			try {
				final URL url = FrameworkUtil.getBundle(this.getClass()).getEntry("js/parser/parser.js");
				// r.require takes a File, so the bundle entry, which is only reachable as a URL,
				// is first copied to a temporary file.
				tempFile = File.createTempFile("parser", ".js.tmp");
				try (InputStream in = url.openStream()) {
					Files.copy(in, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				
				final V8Object ret = r.require(tempFile); 
				// Persisting keeps this handle alive when manager.release runs in the finally
				// block, so later parse calls can still use it.
				manager.persist(ret);
				return ret;
			} catch (final Exception e) {
				// The failure is only logged, which leaves loader null.
				SFDCStatus.log(e);
				return null;
			} finally {
				// The module is loaded by now, so its copy is no longer needed.
				if (tempFile != null) {
					tempFile.delete();
				}
				manager.release();
			}
		});
	}

	@Override
	public void dispose(final INodeExecutor executor) {
		executor.invokeNodeSync(r -> {
			// loader is null when init failed to load the parser.
			if (loader != null) {
				loader.release();
			}
			return null;
		});
	}

	@SuppressWarnings({ "unchecked" })
	public void parse(JSFile jsFile) {
		IFile f = (IFile) jsFile.getAdapter(IFile.class);
		boolean library = false;
		// The library flag picks both the parser's mode and the shape of the "methods" result read
		// below.
		if (jsFile.getComponent().getType() == Type.LIBRARY) {
			library = true;
		}
		Map<String, Object> ret = parseJS(f, library, jsFile);
		
		List<Map<String, ?>> strings =(List<Map<String, ?>>) ret.get("strings");
		// Each entry names a namespace and element name; only those found in the file's project
		// become references. For start 40 and end 52 the reference covers offset 40 with length
		// 12.
		for (final Map<String, ?> so : strings) {
			String ns = (String) so.get("ns");
			String name = (String) so.get("name");
			Integer start = (Integer) so.get("start");
			Integer end = (Integer) so.get("end");

			final AuraElement other = AuraWorkspace.get().findElementByFullName(f.getProject(), ns, name);
			if (other != null) {
				final JSRefs refs = new JSRefs(other);
				refs.setOffset(start);
				refs.setLength(end - start);
				jsFile.add(refs);						
			}
		}
		
		// Components get a flat method list, each entry stored with no parent, and args ["cmp",
		// "evt"] stored as "cmp, evt"; the early return skips the library tree handling.
		if (!library) {
			List<Map<String, ?>> methods =(List<Map<String, ?>>) ret.get("methods");
			for (final Map<String, ?> method : methods) {
				String name = (String) method.get("method");
				List<String> args = (List<String>) method.get("args");
				Integer start = (Integer) method.get("start");
				Integer end = (Integer) method.get("end");
				Boolean property = (Boolean) method.get("property");

				final JSMethod cm = newObj(JSMethod.class);
				cm.setName(name);
				cm.setProperty(property);
				cm.setArgs(Joiner.on(", ").join(args));
				if (start != null && end != null) {
					cm.setOffset(start);
					cm.setLength(end - start);
				}
				cm.setJSFile(jsFile);
				cm.create();
			}		
			// The file is marked clean only after all its methods exist, then saved with update.
			jsFile.setDirty(false);
			jsFile.update();
			return;
		}

		
		// For libraries "methods" is a map whose "children" list holds the top-level entries.
		Map<String, ?> methods =(Map<String, ?>) ret.get("methods");
		List<Map<String, ?>> children = (List<Map<String, ?>>) methods.get("children");

		// A null parent marks these entries as top level.
		createChildren(jsFile, null, children);

		jsFile.setDirty(false);
		jsFile.update();
	}

	@SuppressWarnings("unchecked")
	private void createChildren(final JSFile jsFile, final JSMethod parent, List<Map<String, ?>> children) {
		for (final Map<String, ?> method : children) {
			final Object maybeMethod = method.get("method");

			final String name;
			// A missing or non-string name is stored as "Unknown".
			if (maybeMethod instanceof String) {
				name = (String) maybeMethod;
			} else {
				name = "Unknown";
			}
			final List<String> args = (List<String>) method.get("args");
			final Integer start =(Integer) method.get("start");
			final Integer end =(Integer) method.get("end");
			final Boolean property =(Boolean) method.get("property");
			final JSMethod cm = newObj(JSMethod.class);
			cm.setName(name);
			cm.setProperty(property);
			cm.setArgs(Joiner.on(", ").join(args));
			if (start != null && end != null) {
				cm.setOffset(start);
				cm.setLength(end - start);
			}
			cm.setJSFile(jsFile);
			cm.setParent(parent);
			cm.create();
			
			final List<Map<String, ?>> kids = (List<Map<String, ?>>) method.get("children");
			if (kids != null) {
				createChildren(jsFile, cm, kids);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> parseJS(final IFile file, final boolean library, final JSFile jsFile) {
		// An inaccessible file yields an empty result in the same shape the parser returns, so
		// parse creates nothing but still marks the file clean.
		if (!file.isAccessible()) {
			final Map<String, Object> ret = new HashMap<>();
			ret.put("strings", Collections.emptyList());
			// Libraries report their methods as a tree with a "children" list.
			ret.put("methods", library ? Collections.singletonMap("children", Collections.emptyList()) : Collections.emptyList());
			return ret;
		}
		
		// Passing true reads the contents even when the resource is out of sync with the file
		// system.
		try (final InputStream input = file.getContents(true)) {
			final String source = CharStreams.toString(new InputStreamReader(input, Charsets.UTF_8));
			// The module's "parser" function receives the array [source, library]; toMap copies
			// its result into Java maps and lists before the V8 handles are released.
			return (Map<String, Object>) executor.invokeNodeSync((node) -> {
				final V8 v8 = node.getRuntime();
				final MemoryManager mem = new MemoryManager(v8);
				try {
					final List<Object> params = new ArrayList<>();
					params.add(source);
					params.add(library);
					final V8Array array = V8ObjectUtils.toV8Array(v8, params);
					V8Object object = loader.executeObjectFunction("parser", array);
					return V8ObjectUtils.toMap(object);
				} finally {
					mem.release();
				}
			});
		} catch (final Exception e) {
			// Read and V8 errors surface from parse as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates a model object through its no-argument constructor, rethrowing reflection failures
	 * unchecked.
	 */
	private <T extends AuraDAO> T newObj(Class<T> clazz) {
		try {
			return clazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw Throwables.propagate(e);
		}
	}
}
