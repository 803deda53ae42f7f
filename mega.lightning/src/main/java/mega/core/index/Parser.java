/*
 * Indexes workspace files into a database of Aura elements and the relations between them.
 * processResource picks a handler by extension: JS and CSS files are attached to the element named
 * after their parent folder, pom.xml is handed to resources, and any extension that maps to a Type
 * is parsed as markup. Markup parsing gets its element from createElement, copies root attributes,
 * then stores methods, attributes and relation rows whose targets come from findOrCreateByName,
 * which may create placeholder elements that have no path yet. JS files marked dirty during
 * indexing are parsed later by processJavascript in batches of 150, each batch in its own session.
 */
package mega.core.index;

import com.google.common.base.Enums;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;
import com.google.common.util.concurrent.UncheckedTimeoutException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jodd.db.oom.DbOomQuery;
import jodd.db.oom.sqlgen.DbSqlBuilder;

import lombok.SneakyThrows;

import mega.Activator;
import mega.core.JSCore;
import mega.core.errorhandling.SFDCStatus;
import mega.core.js.JSParser;
import mega.core.model.AccessType;
import mega.core.model.AuraAttribute;
import mega.core.model.AuraDAO;
import mega.core.model.AuraElement;
import mega.core.model.AuraMethod;
import mega.core.model.CSSFile;
import mega.core.model.Dependency;
import mega.core.model.EventHandler;
import mega.core.model.EventRegistration;
import mega.core.model.EventType;
import mega.core.model.Extends;
import mega.core.model.Implements;
import mega.core.model.JSFile;
import mega.core.model.References;
import mega.core.model.Type;
import mega.core.model.UsesLibrary;
import mega.core.tern.TernServer;
import mega.ui.util.LocationUtil;

import net.htmlparser.jericho.Element;
import net.htmlparser.jericho.Source;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class Parser {

	/**
	 * Used to look up existing elements by namespace and folder name, or by full name.
	 */
	private final AuraWorkspace	workspace;
	/**
	 * Used only to link a pom.xml.
	 */
	private final AuraResources	resources;

	Parser(AuraWorkspace workspace, AuraResources resources) {
		this.workspace = workspace;
		this.resources = resources;
	}

	/**
	 * The Type lookup below runs independently of the extension branches, so a file goes through
	 * processAuraXML whenever its extension maps to a Type, even after a JS or CSS branch ran.
	 */
	void processResource(IFile r, boolean removed, ErrorCollector errors, IProgressMonitor monitor) {
		if ("js".equalsIgnoreCase(r.getFileExtension())) {
			processJSFile(r, removed, errors);
		} else if ("css".equalsIgnoreCase(r.getFileExtension())) {
			processCSSFile(r, removed, errors);
		} else if ("pom.xml".equalsIgnoreCase(r.getName())) {
			processPOM(r, monitor);
		}

		Type t = Type.findType(r.getFileExtension());
		if (t != null)
			processAuraXML(r, t, removed, errors);
	}

	/**
	 * The monitor gets a single unit of work, all of it given to linkAura; the subtask label is
	 * set only after linkAura returns.
	 */
	private void processPOM(IFile pom, IProgressMonitor monitor) {
		SubMonitor sub = SubMonitor.convert(monitor, 1);
		resources.linkAura(pom, sub.newChild(1));
		sub.subTask("Processing...");
	}

	@SneakyThrows
	private void processAuraXML(IFile f, Type t, boolean removed, ErrorCollector errors) {
		try {
			if (removed) {
				List<AuraElement> es = DbOomQuery.query(DbEntitySql.find(new AuraElement().setPath(f.getFullPath()))).list();
				for (AuraElement item : es) {
					item.delete();
				}
				return;
			}

			if (!f.isSynchronized(IResource.DEPTH_ZERO))
				return;

			if (!f.exists())
				return;

			if (t == Type.APP) {
				if (!f.getParent().getName().equals(f.getFullPath().removeFileExtension().lastSegment()))
					return;
			}

			AuraElement cmp = createElement(t, f, errors);
			if (cmp == null)
				return;

			// A brand-new element already has its path from createElement, so only this branch
			// runs for it; the next branch handles an existing placeholder, which has an id but no
			// path.
			if (cmp.getId() == null) {
				cmp.create();
				addFilesToCMP(f, cmp);
			}

			if (cmp.getPath() == null) {
				cmp.setPath(f.getFullPath());
				cmp.setFullname(f);
				cmp.setType(t);
				cmp.setLastModified(LocationUtil.getLastModified(f));
				addFilesToCMP(f, cmp);
			}

			String html;
			// Markup is always decoded as UTF-8, whatever charset the file declares.
			try (InputStreamReader reader = new InputStreamReader(f.getContents(), Charset.forName("UTF-8"))) {
				html = CharStreams.toString(reader);
			} catch (IOException | CoreException e) {
				throw Throwables.propagate(e);
			}
			boolean addVBodyAttribute = false;
			int vBodyIndex = -1;
			if (t == Type.COMPONENT || t == Type.APP) {
				// The raw text is searched, so "v.body" inside a comment or string still counts;
				// the offset is the first occurrence, e.g. 240 when it starts at character 240.
				vBodyIndex = html.indexOf("v.body");
				addVBodyAttribute = vBodyIndex != -1;
			}
			IProject project = f.getProject();
			Source s = new Source(html);
			s.fullSequentialParse();
			// Without a matching root the method returns before cmp.update(), so root attributes
			// are not saved, though an element created above stays stored.
			Element root = s.getFirstElement("aura:");
			if (root == null) {
				return;
			}
			{
				String desc = root.getAttributeValue("description");
				cmp.setDescription(desc);
			}
			{
				String controller = root.getAttributeValue("controller");
				cmp.setController(controller);
			}
			{
				String model = root.getAttributeValue("model");
				cmp.setModel(model);
			}
			{
				String access = root.getAttributeValue("access");
				cmp.setAccesstype(access);
			}
			{
				String support = root.getAttributeValue("support");
				cmp.setSupport(support);
			}
			if (t == Type.EVENT) {
				String type = root.getAttributeValue("type");
				// The type attribute is upper-cased to find the EventType constant; a missing or
				// unknown value leaves the element's event type unchanged.
				EventType et = Enums.getIfPresent(EventType.class, Strings.nullToEmpty(type).toUpperCase()).orNull();
				if (et != null)
					cmp.setEtype(et);
			}
			if (t == Type.COMPONENT || t == Type.INTERFACE) {
				// Methods are read only for components and interfaces; a blank access leaves
				// access unset, while an unparsable one becomes INVALID.
				List<Element> ets = root.getAllElements("aura:method");
				for (Element element : ets) {
					AuraMethod method = newObj(AuraMethod.class);
					method.setName(element.getAttributeValue("name"));
					if (Strings.emptyToNull(element.getAttributeValue("access")) != null)
						try {
							method.setAccessType(AccessType.valueOf(element.getAttributeValue("access").toUpperCase()));
						} catch (Exception eee) {
							method.setAccessType(AccessType.INVALID);

						}
					method.setAction(Strings.emptyToNull(element.getAttributeValue("action")));
					method.setDescription(element.getAttributeValue("description"));
					int offset = element.getBegin();
					// Offset and length span the whole element, e.g. begin 120 and end 175 give
					// offset 120, length 55.
					int length = element.getEnd() - element.getBegin();
					method.setOffset(offset);
					method.setLength(length);
					cmp.add(method);
				}
			}

			if (t == Type.COMPONENT || t == Type.INTERFACE || t == Type.APP || t == Type.EVENT) {

				{
					String extend = root.getAttributeValue("extends");
					if (extend != null) {
						// Events extend events and interfaces extend interfaces; components and
						// apps both extend components.
						Type targetType = null;
						if (t == Type.EVENT)
							targetType = Type.EVENT;
						else if (t == Type.INTERFACE)
							targetType = Type.INTERFACE;
						else
							targetType = Type.COMPONENT;
						// Several parents may be listed, e.g. "ns:a, ns:b" gives two trimmed names
						// and two Extends rows; names that findOrCreateByName cannot resolve are
						// skipped.
						for (String name : Splitter.on(',').trimResults().split(extend)) {
							AuraElement other = findOrCreateByName(project, name, targetType);
							if (other != null) {
								Extends ct = newObj(Extends.class);
								ct.setSource(cmp);
								ct.setTarget(other);
								ct.create();
							}
						}
					}
				}
				{
					String implement = root.getAttributeValue("implements");
					if (implement != null) {
						for (String name : Splitter.on(',').trimResults().split(implement)) {
							AuraElement other = findOrCreateByName(project, name, Type.INTERFACE);
							if (other != null) {
								Implements ct = newObj(Implements.class);
								ct.setSource(cmp);
								ct.setTarget(other);
								ct.create();
							}
						}
					}
				}

				for (Element element : root.getAllElements("aura:attribute")) {
					// Only attributes directly under the root, at depth 1, are indexed; attributes
					// nested inside other tags are skipped.
					if (element.getDepth() > 1)
						continue;

					String type;

					String name = element.getAttributeValue("name");
					// An explicit body attribute suppresses the synthetic one added after this
					// loop.
					if ("body".equals(name))
						addVBodyAttribute = false;

					type = element.getAttributeValue("type");
					String required = element.getAttributeValue("required");
					String description = element.getAttributeValue("description");
					String defaultValue = null;
					// A default written without a value is stored as an empty string, while an
					// absent default stays null.
					if (element.getAttributes().get("default") != null) {
						defaultValue = Strings.nullToEmpty(element.getAttributes().get("default").getValue());
					}

					int offset = element.getBegin();
					int length = element.getEnd() - element.getBegin();

					AuraAttribute ct = newObj(AuraAttribute.class);
					ct.setName(name);
					// Only "true", in any case, gives true; a missing value gives false.
					ct.setRequired(Boolean.parseBoolean(required));
					if (Strings.emptyToNull(element.getAttributeValue("access")) != null)
						try {
							// Unlike methods, an unparsable access here leaves the access unset
							// and is only printed.
							ct.setAccessType(AccessType.valueOf(element.getAttributeValue("access").toUpperCase(Locale.ENGLISH)));
						} catch (Exception eee) {
							System.out.println("Improper Access value -> " + element.getAttributeValue("access"));
						}
					ct.setType(type);
					ct.setDescription(description);
					ct.setOffset(offset);
					ct.setLength(length);
					ct.setDefaultValue(defaultValue);

					cmp.add(ct);
				}
				// Adds a global body attribute whose offset and length point at the first "v.body"
				// found in the text, e.g. offset 240, length 6.
				if (addVBodyAttribute) {
					AuraAttribute ct = newObj(AuraAttribute.class);
					ct.setName("body");
					ct.setType("Aura.Component[]");
					ct.setRequired(false);
					ct.setAccessType(AccessType.GLOBAL);
					ct.setDescription("The body of the component. In markup, this is everything in the body of the tag.");
					ct.setOffset(vBodyIndex);
					ct.setLength("v.body".length());
					cmp.add(ct);
				}
				for (Element element : root.getAllElements("aura:registerEvent")) {
					String type = element.getAttributeValue("type");
					String name = element.getAttributeValue("name");
					String description = element.getAttributeValue("description");
					int offset = element.getBegin();
					int length = element.getEnd() - element.getBegin();

					// The registration is stored only when the event type resolves to an element.
					AuraElement other = findOrCreateByName(project, type, Type.EVENT);
					if (other != null) {
						EventRegistration ct = newObj(EventRegistration.class);
						ct.setComponent(cmp);
						ct.setEvent(other);
						ct.setName(name);
						ct.setDescription(description);
						ct.setOffset(offset);
						ct.setLength(length);
						ct.create();
					}
				}
				for (Element element : root.getAllElements("aura:handler")) {
					String event = element.getAttributeValue("event");
					String name = element.getAttributeValue("name");
					String action = element.getAttributeValue("action");
					String value = element.getAttributeValue("value");
					String description = element.getAttributeValue("description");
					int offset = element.getBegin();
					int length = element.getEnd() - element.getBegin();

					// The handler is stored even when this returns null, e.g. for a missing or
					// unresolvable event attribute, so its event may be null.
					AuraElement other = findOrCreateByName(project, event, Type.EVENT);
					{
						EventHandler ct = newObj(EventHandler.class);
						ct.setComponent(cmp);
						ct.setEvent(other);
						ct.setName(name);
						ct.setAction(action);
						ct.setOffset(offset);
						ct.setLength(length);
						ct.setValue(value);
						ct.setDescription(description);
						ct.create();
					}
				}
				for (Element element : root.getAllElements("aura:import")) {
					String name = element.getAttributeValue("library");
					// Imports without a library name are ignored.
					if (Strings.emptyToNull(name) != null) {
						AuraElement other = findOrCreateByName(project, name, Type.LIBRARY);
						if (other != null) {
							String property = element.getAttributeValue("property");
							String description = element.getAttributeValue("description");
							int offset = element.getBegin();
							int length = element.getEnd() - element.getBegin();
							{
								UsesLibrary ct = newObj(UsesLibrary.class);
								ct.setComponent(cmp);
								ct.setLibrary(other);
								ct.setProperty(property);
								ct.setDescription(description);
								ct.setOffset(offset);
								ct.setLength(length);
								ct.create();
							}
						}
					}
				}
				for (Element element : root.getAllElements("aura:dependency")) {
					String name = element.getAttributeValue("resource");
					if (Strings.emptyToNull(name) != null) {
						if (name.startsWith("markup://")) {
							name = name.substring("markup://".length(), name.length());
							if (name.contains("*"))
								continue;
							String type = Strings.nullToEmpty(element.getAttributeValue("type"));
							Type theType = null;
							try {
								theType = Type.valueOf(type.toUpperCase());
							} catch (Exception eee) {
							}
							// A missing or unknown type attribute falls back to COMPONENT, e.g.
							// type="event" resolves to EVENT only if that constant exists.
							if (theType == null)
								theType = Type.COMPONENT;
							AuraElement other = findOrCreateByName(project, name, theType);
							if (other != null) {
								Dependency ct = newObj(Dependency.class);
								ct.setSource(cmp);
								ct.setTarget(other);
								ct.create();
							}
						}
					}
				}
			}

			// Every tag in the whole source whose name has a colon is passed to findOrCreateByName
			// as a component, including the root and the aura: tags; create is called once per
			// occurrence, so a tag used twice is recorded twice.
			for (Element element : s.getAllElements()) {
				String otherTag = element.getStartTag().getNameSegment().toString();
				if (otherTag.indexOf(':') == -1) {
					continue;
				}
				AuraElement other = findOrCreateByName(project, otherTag, Type.COMPONENT);
				if (other != null) {
					References ct = newObj(References.class);
					ct.setSource(cmp);
					ct.setTarget(other);
					ct.create();
				}
			}
			// Saves the root attributes and timestamps set on the element above.
			cmp.update();
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Scans the folder holding the markup file and attaches each synchronized, existing .js or
	 * .css sibling file to the element.
	 */
	private void addFilesToCMP(IFile f, AuraElement cmp) throws CoreException {
		for (IResource member : f.getParent().members()) {
			if (!member.isSynchronized(IResource.DEPTH_ZERO))
				continue;

			if (!member.exists())
				continue;
			String ext = member.getFileExtension();

			if (member.getType() == IResource.FILE)
				if ("js".equalsIgnoreCase(ext))
					processJSforCMP((IFile) member, cmp);
				else if ("css".equalsIgnoreCase(ext))
					processCSSforCMP((IFile) member, cmp);
		}
	}

	/**
	 * On removal, CSS rows with this path are deleted. Otherwise the owner is looked up by
	 * namespace and parent folder name, e.g. .../myCmp/myCmp.css belongs to element myCmp; unlike
	 * JS, the element's folder is not compared.
	 */
	private void processCSSFile(IFile f, boolean removed, ErrorCollector errors) {
		if (removed) {
			List<CSSFile> es = DbOomQuery.query(DbEntitySql.find(new CSSFile().setPath(f.getFullPath()))).list();
			for (CSSFile item : es) {
				item.delete();
			}
			return;
		}

		if (!f.isSynchronized(IResource.DEPTH_ZERO))
			return;

		if (!f.exists())
			return;

		try {
			String ns = Activator.getDefault().getNamespaceResolver().getNamespace(f.getProject(), LocationUtil.getFullPath(f));
			String name = f.getParent().getName();
			AuraElement cmp = workspace.findRaw(ns, name);

			if (cmp != null) {
				processCSSforCMP(f, cmp);
			}
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * A stylesheet is added only when none of the element's CSS files adapts to the same IFile; no
	 * timestamp is kept, so an edited file is not re-marked.
	 */
	private void processCSSforCMP(IFile f, AuraElement cmp) {
		CSSFile cssFile = null;

		for (CSSFile file : cmp.getCSSfiles()) {
			if (f.equals(file.getAdapter(IFile.class))) {
				cssFile = file;
				break;
			}
		}

		if (cssFile == null) {
			cssFile = newObj(CSSFile.class);
			cssFile.setPath(f.getFullPath());
			cmp.add(cssFile);
		}
	}

	private void processJSFile(IFile f, boolean removed, ErrorCollector errors) {
		if (removed) {
			List<JSFile> es = DbOomQuery.query(DbEntitySql.find(new JSFile().setPath(f.getFullPath()))).list();
			for (JSFile item : es) {
				item.delete();
			}
			// The file is also dropped from the Tern server; a timeout there is ignored so the
			// database removal still completes.
			try {
				TernServer.get().removeFiles(Collections.singletonList(f.getFullPath().toString()));
			} catch (UncheckedTimeoutException eee) {
			}
			return;
		}

		if (!f.isSynchronized(IResource.DEPTH_ZERO))
			return;

		if (!f.exists())
			return;

		String ns = Activator.getDefault().getNamespaceResolver().getNamespace(f.getProject(), LocationUtil.getFullPath(f));
		String name = f.getParent().getName();
		AuraElement cmp = workspace.findRaw(ns, name);
		// A placeholder element with no path is skipped, as is an element whose markup sits in a
		// different folder from this file.
		if (cmp != null) {
			if (cmp.getPath() != null) {
				IPath cmpParent = cmp.getPath().removeLastSegments(1);
				IPath parent = f.getFullPath().removeLastSegments(1);
				if (Objects.equal(cmpParent, parent)) {
					processJSforCMP(f, cmp);
				}
			}
		}
	}

	/**
	 * A new file is attached with the dirty flag set; a known file is re-marked dirty only when it
	 * has no stored time or the file is newer. processJavascript later parses dirty files.
	 */
	private void processJSforCMP(IFile f, AuraElement cmp) {
		try {
			JSFile jsFile = null;

			for (JSFile file : cmp.getJSfiles()) {
				if (f.equals(file.getAdapter(IFile.class))) {
					jsFile = file;
					break;
				}
			}

			if (jsFile == null) {
				boolean add = true;
				// For non-libraries only names ending in these suffixes are attached, compared in
				// lower case: "myCmpHelper.js" ends in "helper" and is added, "utils.js" is not;
				// libraries accept any JS file.
				if (cmp.getType() != Type.LIBRARY) {
					String lower = f.getFullPath().removeFileExtension().toString().toLowerCase();
					add = lower.endsWith("helper") || lower.endsWith("provider") || lower.endsWith("renderer") || lower.endsWith("test")
							|| lower.endsWith("controller");
				}
				if (add) {
					jsFile = newObj(JSFile.class);
					jsFile.setPath(f.getFullPath());
					jsFile.setLastModified(LocationUtil.getLastModified(f));
					jsFile.setDirty(true);
					cmp.add(jsFile);
				}
			} else {
				Date lastModified = jsFile.getLastModified();
				Date date = LocationUtil.getLastModified(f);
				// E.g. stored 10:00 and file 10:05 marks the file dirty; stored 10:05 and file
				// 10:00 leaves it as is.
				if (lastModified == null || (!date.equals(lastModified) && date.after(lastModified))) {
					jsFile.setLastModified(date);
					jsFile.setDirty(true);
					jsFile.update();
				}
			}

		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Matches elements by path, or by name and namespace. None found gives a new unsaved element;
	 * more than one throws. A match at another path is reported as a duplicate and yields null. A
	 * matching element that is not newer than stored also yields null; otherwise it is re-stamped
	 * and cleared so the caller can rebuild its content.
	 */
	private AuraElement createElement(Type t, IFile f, ErrorCollector errors) throws SQLException, IOException {
		String fn = AuraElement.getFullNameFromResource(f);
		String name = AuraElement.getNameFromResource(f);
		String ns = AuraElement.getNamespaceFromResource(f);
		AuraElement cmp;
		List<AuraElement> es = DbOomQuery.query(DbSqlBuilder.sql("select $C{e.*} from $T{AuraElement e} where path=").valueRef("path")
				.append(" or ($e.name = ").valueRef("name").append(" and $e.namespace=").valueRef("ns").append(")")
				.use("path", f.getFullPath()).use("name", name).use("ns", ns)).list();
		if (es.isEmpty()) {
			cmp = newObj(AuraElement.class);
			cmp.setLastModified(LocationUtil.getLastModified(f));
			cmp.setFullname(fn);
			cmp.setType(t);
			cmp.setPath(f.getFullPath());
		} else if (es.size() > 1) {
			throw new RuntimeException("Found two components with same name or path");
		} else {
			cmp = es.get(0);
			// a null path means the element was only reserved by a reference so far
			if (cmp.getPath() != null) {
				if (!Objects.equal(f.getFullPath(), cmp.getPath())) {
					errors.add(SFDCStatus.newWarning(String.format("Duplicate: %s (%s). Ignoring %s.", cmp.getFullname(), cmp.getPath(),
							f.getFullPath()), null));
					return null;
				}
				Date date = LocationUtil.getLastModified(f);
				Date lastModified = cmp.getLastModified();
				// E.g. stored 10:00 and file 10:00 returns null; file 10:05 falls through and the
				// element is reparsed.
				if (lastModified != null && (date.equals(lastModified) || !date.after(lastModified))) {
					return null;
				}
				cmp.setLastModified(date);
				cmp.clear();
			}
		}
		return cmp;
	}

	private AuraElement findOrCreateByName(IProject project, String name, Type type) {
		// Returns null when the name part or the namespace cannot be resolved, so callers must
		// handle null.
		String n = NameUtil.splitName(name);
		if (n == null)
			return null;
		String ns = NameUtil.aliasToNamespace(project, NameUtil.splitNamespace(name));
		if (ns == null)
			return null;
		// The lookup uses the full name as written, while a new placeholder stores the namespace
		// resolved from the alias.
		AuraElement other = workspace.findElementByFullName(project, name);
		if (other == null) {
			// Placeholders are saved at once with no path, so createElement can later adopt them
			// when their own markup is indexed.
			other = newObj(AuraElement.class);
			other.setName(n);
			other.setNamespace(ns);
			other.setType(type);
			other.create();
		}
		return other;
	}

	/**
	 * Builds model objects through their no-argument constructor and rethrows reflection failures
	 * unchecked.
	 */
	private <T extends AuraDAO> T newObj(Class<T> clazz) {
		try {
			return clazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw Throwables.propagate(e);
		}
	}

	/**
	 * Parses the JS files returned by getAllJSFiles(true) in batches of 150, each inside one
	 * session, e.g. 320 files run as 150, 150 and 20. Cancellation is checked after each file and
	 * again after each batch so both loops stop.
	 */
	@SneakyThrows
	void processJavascript(final IProgressMonitor monitor) {
		JSParser parser = JSCore.instance().getContribution("mega.lightning.parser", JSParser.class);
		List<JSFile> allDirty = AuraWorkspace.get().getAllJSFiles(true);
		SubMonitor sub = SubMonitor.convert(monitor, allDirty.size());

		List<List<JSFile>> partition = Lists.partition(allDirty, 150);

		for (final List<JSFile> part : partition) {
			try (SessionManager.S sess = AuraWorkspace.get().withSession();) {
				for (JSFile file : part) {
					// Files of this one component are marked not dirty and saved without being
					// parsed or counted on the monitor.
					if (file.getComponent().getFullname().equals("auraScl:dataStore")) {
						file.setDirty(false);
						file.update();
						continue;
					}
					parser.parse(file);
					sub.worked(1);
					if (monitor.isCanceled()) {
						break;
					}
				}
			}
			if (monitor.isCanceled()) {
				break;
			}

		}
	}
}
