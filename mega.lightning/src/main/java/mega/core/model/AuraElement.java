/*
 * Persists one indexed Aura definition through Jodd DbOom and answers questions about it from the
 * workspace database. Its name, namespace, type, access and support are plain columns, filled from
 * a resource by the constructor and setFullname. Relations to other elements are stored in
 * separate tables: extends, implements, references, dependencies, events and libraries. Every
 * query opens a session from AuraWorkspace in try-with-resources and binds this element as the
 * reference value. The attribute lists feed the content assist tag strings, and the relation
 * queries feed the HTML description, which can pull in inherited members through
 * doComputeClassOrder.
 */
package mega.core.model;

import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import jodd.db.oom.DbOomQuery;
import jodd.db.oom.meta.DbColumn;
import jodd.db.oom.meta.DbTable;
import jodd.db.oom.sqlgen.DbSqlBuilder;
import jodd.db.type.TimestampSqlType;

import lombok.SneakyThrows;

import mega.Activator;
import mega.core.index.AuraWorkspace;
import mega.core.index.DbEntitySql;
import mega.core.index.NameUtil;
import mega.core.index.SessionManager;
import mega.ui.editors.AuraHTMLPrinter;
import mega.ui.util.LocationUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

@DbTable()
public class AuraElement extends AuraFile implements IAdaptable, IAuraModelElement, IHTMLDescription {
	/**
	 * Attribute name that makes getMultiLineReplacementString emit an open and close tag pair
	 * instead of a self-closing tag.
	 */
	private static final String BODY = "body";
	
	@DbColumn
	private Type type;
	
	@DbColumn
	private EventType etype;
	
	/**
	 * Mapped through TimestampSqlType so the column keeps time of day, not just the date.
	 */
	@DbColumn(sqlType=TimestampSqlType.class)
	private Date lastModified;
	
	@DbColumn
	private String description;
	
	@DbColumn
	private String name;
	
	@DbColumn
	private String namespace;
	
	/**
	 * Kept as free text, and getAccesstypeString lowercases it for display.
	 */
	@DbColumn
	private String accesstype;
	
	@DbColumn
	private String model;
	
	@DbColumn
	private String controller;
	
	@DbColumn
	private String url;
	
	/**
	 * Raw support level text, mapped to an enum only on demand by getSupportType.
	 */
	@DbColumn
	private String support;
	
	public AuraElement() {
	}
	/**
	 * Only the path and type are derived here, so name and namespace stay null until setFullname
	 * or the setters run.
	 */
	public AuraElement(IResource resource) {
		this.setPath(LocationUtil.getFullPath(resource));
		this.setType(resource);
	}
	
	public AuraElement setModel(String model) { 
		this.model=model;
		return this;
	}
	public AuraElement setController(String controller) { 
		this.controller=controller;
		return this;
	}
	
	public String getModel() { 
		return model;
	}
	public String getController() { 
		return controller;
	}
	
	public AuraElement setType(Type type) { 
		this.type=type;
		return this;
	}
	
	/**
	 * The type is chosen only from the file extension, so files in the same bundle with different
	 * extensions get different types.
	 */
	public AuraElement setType(IResource resource) {
		this.type = Type.findType(resource.getFileExtension());
		return this;
	}
	
	public Type getType() { return type;}
	
	public String getAccesstype() { return accesstype;}

	/**
	 * A null access is shown as the lowercased INTERNAL constant in the HTML header, and stored
	 * values are lowercased the same way.
	 */
	private String getAccesstypeString() { 
		if (accesstype==null) {
			return AccessType.INTERNAL.toString().toLowerCase();
		}
		return accesstype.toLowerCase();
	}
	public AuraElement setAccesstype(String accesstype) {
		this.accesstype = accesstype;
		return this;
	}
	
	/**
	 * Takes the last segment of the relative path without its extension, for example
	 * "ui/button/button.cmp" gives "button".
	 */
	public static String getNameFromResource(IResource resource) {
		IPath path = LocationUtil.getRelativePath(resource);
		return path.removeFileExtension().lastSegment();
	}
	
	/**
	 * The namespace comes from the plugin's namespace resolver, given the owning project and the
	 * relative path, not from the path text alone.
	 */
	public static String getNamespaceFromResource(IResource resource) {
		IPath path = LocationUtil.getRelativePath(resource);
		return Activator.getDefault().getNamespaceResolver().getNamespace(resource.getProject(), path);
	}
	/**
	 * Null parts become empty strings, so the result always holds one colon: namespace "ui" with
	 * name "button" gives "ui:button", and two nulls give ":".
	 */
	public static String getFullNameFromResource(IResource resource) {
		IPath path = LocationUtil.getRelativePath(resource);
		String name = path.removeFileExtension().lastSegment();
		String namespace = Activator.getDefault().getNamespaceResolver().getNamespace(resource.getProject(), path);
		return Strings.nullToEmpty(namespace).concat(":").concat(Strings.nullToEmpty(name));
	}
	
	public AuraElement setFullname(IResource resource) { 
		setFullname(getFullNameFromResource(resource));
		return this;
	}
	

	/**
	 * Splits on every colon and trims each part, keeping parts 0 and 1. "ui : button" sets "ui"
	 * and "button", while "button" alone sets namespace "button" and name null. Any parts after
	 * the second are dropped.
	 */
	public AuraElement setFullname(String fullname){
		List<String> split = Splitter.on(':').trimResults().splitToList(fullname);
		this.namespace = Iterables.get(split, 0, null);
		this.name = Iterables.get(split, 1, null);
		return this;
	}
	
	public AuraElement setName(String name) { 
		this.name=name;
		return this;
	}

	public AuraElement setNamespace(String namespace) { 
		this.namespace=namespace;
		return this;
	}

	public AuraElement setEtype(EventType etype) { 
		this.etype=etype;
		return this;
	}
	
	public EventType getEtype() { 
		return this.etype;
	}
	
	/**
	 * The sizing uses nullToEmpty, but append still writes a null field as the text "null", so
	 * namespace null with name "x" gives "null:x".
	 */
	public String getDisplayName() {
		StringBuilder b = new StringBuilder(Strings.nullToEmpty(getNamespace()).length() + Strings.nullToEmpty(getName()).length() + 1);
		b.append(getNamespace());
		b.append(':');
		b.append(getName());
		return b.toString();
	}
	
	/**
	 * Uppercases the first character of both parts, so "ui:button" gives "Ui:Button". Both parts
	 * must be non-null and non-empty, or charAt throws.
	 */
	public String getCamelCaseSearchFullName() {
		StringBuilder b = new StringBuilder(Strings.nullToEmpty(getNamespace()).length() + Strings.nullToEmpty(getName()).length() + 1);
		b.append(new StringBuilder().append(Character.toUpperCase(getNamespace().charAt(0))).append(getNamespace().substring(1)).toString());
		b.append(':');
		b.append(new StringBuilder().append(Character.toUpperCase(getName().charAt(0))).append(getName().substring(1)).toString());
		return b.toString();
	}
	
	/**
	 * Same capitalisation as the full form but for the name only, with the same non-null,
	 * non-empty precondition.
	 */
	public String getCamelCaseSearchShortName() {
		StringBuilder b = new StringBuilder();
		b.append(new StringBuilder().append(Character.toUpperCase(getName().charAt(0))).append(getName().substring(1)).toString());
		return b.toString();
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getNamespace() { 
		return this.namespace;
	}
	
	/**
	 * Alias of getDisplayName, so it shares the "null" text behaviour for unset parts.
	 */
	public String getFullname() {
		return getDisplayName();
	}
	
	public void setLastModified(Date lastModified) {
		this.lastModified=lastModified;
	}
	
	public Date getLastModified() {
		return this.lastModified;
	}
	public void setDescription(String description) {
		this.description=description;
	}

	@Override
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Lombok's SneakyThrows rethrows the checked exceptions from the query without declaring them.
	 * The session is scoped to this call by try-with-resources.
	 */
	@SneakyThrows
	public List<AuraMethod> getMethods() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{m.*} from $T{AuraMethod m} where $C{m.element_id}=").valueRef("e").use("e",this)).list();
		}
	}
	
	@SneakyThrows
	public List<AuraAttribute> getAttributes() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{m.*} from $T{AuraAttribute m} where $C{m.element_id}=").valueRef("e").use("e",this)).list();
		}
	}
	
	/**
	 * Runs four separate count queries, over attributes, methods, event registrations and event
	 * handlers, and reports true if any of them has a row for this element.
	 */
	@SneakyThrows
	public boolean hasProperties() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			int count = 0;
			count+= DbOomQuery.query(DbSqlBuilder.sql("select count(*) from $T{AuraAttribute m} where $C{m.element_id}=").valueRef("e").use("e",this)).executeCount();
			count+= DbOomQuery.query(DbSqlBuilder.sql("select count(*) from $T{AuraMethod m} where $C{m.element_id}=").valueRef("e").use("e",this)).executeCount();
			count+= DbOomQuery.query(DbSqlBuilder.sql("select count(*) from $T{EventRegistration r} where $C{r.component_id}=").valueRef("e").use("e",this)).executeCount();
			count+= DbOomQuery.query(DbSqlBuilder.sql("select count(*) from $T{EventHandler eh} where $C{eh.component_id}=").valueRef("e").use("e",this)).executeCount();
			return count != 0;
		}
	}
	
	/**
	 * Starts the recursive walk with an empty chain, so every call gathers its own inherited set.
	 */
	public List<AuraAttribute> getAllAttributes() {
		return getAllAttributes(new HashSet<>());
	}

	/**
	 * The chain holds the elements being expanded, so an extends or implements cycle ends where it
	 * comes back to one of them.
	 */
	@SneakyThrows
	private List<AuraAttribute> getAllAttributes(Set<AuraElement> chain) {
		List<AuraAttribute> retVal=Lists.newArrayList();
		// If this element is already being expanded higher up the chain, the walk has looped back.
		// It returns an empty list so the cycle adds nothing.
		if (!chain.add(this)) {
			return retVal;
		}
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			retVal.addAll(getAttributes());
		}
		// Parent attributes are gathered apart from this element's own, so own attributes keep
		// query order and come first, ahead of the sorted inherited ones.
		List<AuraAttribute> parentAtts = Lists.newArrayList();
		// The set drops duplicate extends targets, as AuraElement equality defines them, before
		// recursing into each.
		for (AuraElement ele : Sets.newHashSet(getExtends())) {
			List<AuraAttribute> allAttributes = ele.getAllAttributes(chain);
			parentAtts.addAll(allAttributes);
		}
		// Implemented interfaces are followed only for components. Other types reach their
		// supertypes only through extends.
		if (getType() != null && getType().equals(Type.COMPONENT)) {
			for (AuraElement ele : Sets.newHashSet(getImplements())) {
				parentAtts.addAll(ele.getAllAttributes(chain));
			}
		}
		// Leaving the chain after expansion means only true cycles are cut. An ancestor reached by
		// two separate paths contributes its attributes once per path.
		chain.remove(this);
		// Sorting uses AuraAttribute's natural ordering and touches inherited attributes only.
		Collections.sort(parentAtts);
		retVal.addAll(parentAtts);
		return retVal;
	}
	
	@SneakyThrows
	public List<JSFile> getJSfiles() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{m.*} from $T{JSFile m} where $C{m.component_id}=").valueRef("e").use("e",this)).list();
		}
	}
	
	@SneakyThrows
	public JSFile getJSfile(IPath path) { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			// The lookup matches on the fields set on the probe JSFile, here only the path. It
			// does not filter by this element.
			return (JSFile) DbOomQuery.query(DbEntitySql.find(new JSFile().setPath(path))).find();
		}
	}
	
	@SneakyThrows
	public List<CSSFile> getCSSfiles() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{m.*} from $T{CSSFile m} where $C{m.component_id}=").valueRef("e").use("e",this)).list();
		}
	}
	
	public void add(CSSFile item) {
		// The owner is set before create so the stored row carries this element's reference.
		item.setComponent(this);
		item.create();
	}
	
	public void add(JSFile item) {
		item.setComponent(this);
		item.create();
	}
	
	public void add(AuraMethod item) {
		item.setElement(this);
		item.create();
	}
	
	public void add(AuraAttribute item) {
		item.setElement(this);
		item.create();
	}
	
	@SneakyThrows
	private List<AuraElement> sourceQuery(Class table) { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			// Joins source s through relation table r to target t, and returns the targets whose
			// source is this element. For example, an Extends row from A to B makes getExtends on
			// A return [B]. The table argument chooses which relation is read.
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{t.*} from $T{AuraElement s} JOIN").table(table,"r").append(" ON $s.+=$r.source_id JOIN $T{AuraElement t} ON $r.target_id=$t.id where $r.source_id=").valueRef("e").use("e",this).use("relation", table)).list();
		}
	}
	
	@SneakyThrows
	private List<AuraElement> targetQuery(Class table) { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			// Mirror of sourceQuery: selects the sources whose target is this element, so
			// getExtendedBy on B returns [A] for an Extends row from A to B.
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{s.*} from $T{AuraElement s} JOIN ").table(table,"r").append(" ON $s.+=$r.source_id JOIN $T{AuraElement t} ON $r.target_id=$t.id where $r.target_id=").valueRef("e").use("e",this).use("relation", table)).list();
		}
	}
	
	public List<AuraElement> getReferences(){
		return sourceQuery(References.class);
	}
	public List<AuraElement> getReferencedBy() { 
		return targetQuery(References.class);
	}

	@SneakyThrows
	public List<AuraElement> getReferencedByViaJS() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			// Goes from JSRefs rows that name this element, to the referring JSFile, to that
			// file's owning component. It returns the components whose JS files refer to this
			// element.
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{t.*} from $T{AuraElement e} JOIN $T{JSRefs j} ON $e.+= $j.component_id JOIN $T{JSFile f} ON $j.jsfile_id=$f.+ JOIN $T{AuraElement t} ON $f.component_id=$t.+ where $C{j.component_id}=").valueRef("f").use("f",this)).list();
		}
	}
	@SneakyThrows
	public List<JSRefs> getReferencedByViaJSRef() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{j.*} from $T{JSRefs j} where $C{j.component_id}=").valueRef("c").use("c",this)).list();
		}
	}
	
	public List<AuraElement> getDependencies() { 
		return sourceQuery(Dependency.class);
	}
	public List<AuraElement> getDependents() { 
		return targetQuery(Dependency.class);
	}
	
	public List<AuraElement> getExtends() { 
		return sourceQuery(Extends.class);
	}
	public List<AuraElement> getExtendedBy() { 
		return targetQuery(Extends.class);
	}
	
	public List<AuraElement> getImplements() { 
		return sourceQuery(Implements.class);	
	}
	public List<AuraElement> getImplementedBy() { 
		return targetQuery(Implements.class);
	}

	@SneakyThrows
	public List<EventHandler> getHandles() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			// Matches EventHandler rows by a probe that has only the component set to this
			// element.
			return DbOomQuery.query(DbEntitySql.find(new EventHandler().setComponent(this))).list();
		}
	}
	
	@SneakyThrows
	public List<AuraElement> getHandlesElements() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			// Returns the event elements that this element handles, found by its component_id in
			// EventHandler.
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{e.*} from $T{AuraElement e} JOIN $T{EventHandler eh} ON $e.+=$eh.event_id JOIN $T{AuraElement h} ON $eh.component_id=$h.+ where $eh.component_id=").valueRef("a").use("a",this)).list();
		}
	}
	@SneakyThrows
	public List<AuraElement> getHandledBy() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			// The reverse of getHandlesElements: returns the components whose handlers target this
			// element as the event.
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{h.*} from $T{AuraElement e} JOIN $T{EventHandler eh} ON $e.+=$eh.event_id JOIN $T{AuraElement h} ON $eh.component_id=$h.+ where $eh.event_id=").valueRef("a").use("a",this)).list();
		}
	}
	
	@SneakyThrows
	public List<EventRegistration> getFires() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{r.*} from $T{AuraElement e} JOIN $T{EventRegistration r} ON $e.+=$r.component_id where $e.+=").valueRef("e").use("e",this)).list();
		}
	}
	@SneakyThrows
	public List<AuraElement> getFiresElements() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			// Follows this element's registrations to the event elements it fires.
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{f.*} from $T{AuraElement e} JOIN $T{EventRegistration r} ON $e.+=$r.component_id JOIN $T{AuraElement f} ON $r.event_id=$f.+ where $e.+=").valueRef("e").use("e",this)).list();
		}
	}
	@SneakyThrows
	public List<AuraElement> getFiredBy() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			// Returns the components that register this element as an event they fire.
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{e.*} from $T{AuraElement e} JOIN $T{EventRegistration r} ON $e.+=$r.component_id JOIN $T{AuraElement f} ON $r.event_id=$f.+ where $f.+=").valueRef("e").use("e",this)).list();
		}
	}
	
	@SneakyThrows
	public List<UsesLibrary> getUses() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{u.*} from $T{UsesLibrary u} where $C{u.component_id}=").valueRef("e").use("e",this)).list();
		}
	}
	
	@SneakyThrows
	public List<AuraElement> getUsesLibrary() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			// Resolves this component's UsesLibrary rows to the library elements.
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{e.*} from $T{UsesLibrary u} join $T{AuraElement e} on $e.+=u.library_id where $C{u.component_id}=").valueRef("e").use("e",this)).list();
		}
	}
	
	@SneakyThrows
	public List<AuraElement> getUsedByComponent() { 
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			// The reverse of getUsesLibrary: returns the components that list this element as a
			// library.
			return DbOomQuery.query(DbSqlBuilder.sql("select $C{e.*} from $T{UsesLibrary u} join $T{AuraElement e} on $e.+=u.component_id where $C{u.library_id}=").valueRef("e").use("e",this)).list();
		}
	}
	
	@Override
	@SneakyThrows
	public int clear() {
		// The parent clear runs first. Then the rows owned by this element in five child tables
		// are deleted. JS, CSS and element relation rows are not touched here.
		super.clear();
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			DbOomQuery.query(DbSqlBuilder.sql("delete  from $T{AuraMethod m} where $C{m.element_id}=").valueRef("e").use("e",this)).executeUpdate();
			DbOomQuery.query(DbSqlBuilder.sql("delete  from $T{AuraAttribute m} where $C{m.element_id}=").valueRef("e").use("e",this)).executeUpdate();
			DbOomQuery.query(DbSqlBuilder.sql("delete  from $T{UsesLibrary m} where $C{m.component_id}=").valueRef("e").use("e",this)).executeUpdate();
			DbOomQuery.query(DbSqlBuilder.sql("delete  from $T{EventRegistration m} where $C{m.component_id}=").valueRef("e").use("e",this)).executeUpdate();
			DbOomQuery.query(DbSqlBuilder.sql("delete  from $T{EventHandler m} where $C{m.component_id}=").valueRef("e").use("e",this)).executeUpdate();
		}
		// Returns 0 whatever number of rows the deletes removed.
		return 0;
	}
	
	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("Name", getDisplayName())
				.add("Type", getType())
				.add("Path", getPath())
				.toString();
	}
		
	/**
	 * NameUtil chooses the displayed name from the project and any alias. block gives
	 * "<ui:button></ui:button>", otherwise "<ui:button/>".
	 */
	public String getContentAssistDisplayString(IProject project, boolean isAlias, String alias, boolean block) {
		String fullName = NameUtil.getFullName(project, this, isAlias, alias);
		if (block) {
			return new StringBuilder("<").append(fullName).append("></").append(fullName).append(">").toString();
		}
		return new StringBuilder("<").append(fullName).append("/>").toString();
	}
	
	
	// handler, dependency and import tags get no description attribute in content assist
	private boolean shouldAutoPopulateDescription() {
		if (("handler".equals(getName())) || ("dependency".equals(getName())) ||("import".equals(getName())) ){
		    return false;
		}
		return true;
	}
	
	/**
	 * Builds the inserted tag from this element's attributes in query order.
	 */
	public String getMultiLineReplacementString(IProject project, boolean isAlias, String alias) {
		String fullName = NameUtil.getFullName(project, this, isAlias, alias);
		String retVal = new StringBuilder("<").append(fullName).toString();
		boolean useClosingBracket = false;
		boolean autoPopulateDescription = shouldAutoPopulateDescription();
		String descriptionContentAssistString = null;	
		
		for (AuraAttribute auraAttribute : getAttributes()) {
			// The body check comes first, so a body attribute only switches the closing form and
			// is never inserted, even when required.
			if (BODY.equals(auraAttribute.getName())) {
				useClosingBracket=true;
			} else if (auraAttribute.isRequired()) {
				
				// Required attributes are inserted in query order, including a required
				// description.
				retVal=new StringBuilder(String.valueOf(retVal)).append(" ").append(auraAttribute.getContentAssistReplacementString()).toString();
			} else if (autoPopulateDescription && "description".equals(auraAttribute.getName())){
				// we'll add it at the end
				descriptionContentAssistString = auraAttribute.getContentAssistReplacementString();
			}
		}
		
		// An optional description is appended after all required attributes. For a non-required
		// description with a body attribute present, the result is "<ns:name req...
		// desc...></ns:name>".
		if (descriptionContentAssistString != null){
			retVal=new StringBuilder(String.valueOf(retVal)).append(" ").append(descriptionContentAssistString).toString();
		}
		
		if (useClosingBracket) {
			retVal=new StringBuilder(String.valueOf(retVal)).append("></").append(fullName).append(">").toString();
		} else {
			retVal=new StringBuilder(String.valueOf(retVal)).append(" />").toString();
		}
			
		return retVal;
	}
	
	/**
	 * Uses getFullname rather than NameUtil, so no alias is applied. It is always self-closing,
	 * and required attributes are added whatever the body attribute is.
	 */
	public String getSingleLineReplacementString() {		
		String fullName = getFullname();
		String retVal = new StringBuilder("<").append(fullName).toString();
		
		for (AuraAttribute auraAttribute : getAttributes()) {
			if (auraAttribute.isRequired()) {
				retVal=new StringBuilder(String.valueOf(retVal)).append(" ").append(auraAttribute.getContentAssistReplacementString()).toString();
			}
		}
		
		retVal=new StringBuilder(String.valueOf(retVal)).append(" />").toString();
			
		return retVal;
	}

	/**
	 * Same attribute handling as the single-line form, but it always ends with a matching closing
	 * tag.
	 */
	public String getContentAssistReplacementString() {		
		String fullName = getFullname();
		String retVal = new StringBuilder("<").append(fullName).toString();
		
		for (AuraAttribute auraAttribute : getAttributes()) {
			if (auraAttribute.isRequired()) {
				retVal=new StringBuilder(String.valueOf(retVal)).append(" ").append(auraAttribute.getContentAssistReplacementString()).toString();
			}
		}
		
		retVal=new StringBuilder(String.valueOf(retVal)).append("></").append(fullName).append(">").toString();
			
		return retVal;
	}
	
	/**
	 * Follows the extends chain of the given element, then adds the
	 * interfaces of every element in that chain breadth-first.
	 * The given element itself is not part of the result.
	 * 
	 * @param base
	 * @return
	 */
	private List<AuraElement> doComputeClassOrder(AuraElement base) {
		List<AuraElement> classes = new ArrayList<>();
        AuraElement clazz = base;
        Set<AuraElement> seen = new HashSet<>();
        // The contains check stops the walk if the extends chain loops. Only components follow
        // their first extends target, so for any other type the list holds just the base.
        while (clazz != null && !classes.contains(clazz)) {
            classes.add(clazz);
            if (clazz.getType() == Type.COMPONENT) {
            	clazz = Iterables.getFirst(clazz.getExtends(), null);
            } else {
            	clazz = null;
            }
        }
        
        // The walk runs over a copy because computeInterfaceOrder appends to classes while the
        // loop is running.
        List<AuraElement> classHierarchy = Lists.newArrayList(classes);
        for (AuraElement auraElement : classHierarchy) {
        	// Interfaces list their supertypes as extends, while components list them as
        	// implements.
        	List<AuraElement> ints = (auraElement.getType() == Type.INTERFACE) ? auraElement.getExtends() : auraElement.getImplements();
			computeInterfaceOrder(ints, classes, seen);
		}
        classes.remove(0);
        return classes;
	}

	/**
     * Add the interfaces
     * 
     * @param interfaces
     * @param classes
     * @param seen
     */
    private void computeInterfaceOrder(List<AuraElement> interfaces, List<AuraElement> classes,
            Set<AuraElement> seen) {
        
        // seen is shared across the whole computation, so each interface enters classes once. Its
        // own supertypes are visited after all of its siblings are added.
        List<AuraElement> newInterfaces = new ArrayList<>();
        for (AuraElement intf : interfaces) {
            if (seen.add(intf)) {
                classes.add(intf);
                newInterfaces.add(intf);
            }
        }
        for (AuraElement clazz : newInterfaces) {
        	List<AuraElement> ints = (clazz.getType() == Type.INTERFACE) ? clazz.getExtends() : clazz.getImplements();
            computeInterfaceOrder(ints, classes, seen);
        }
    }
	

    private String getHtmlString(IAuraModelElement base, boolean inherited) {
    	StringBuilder sb = new StringBuilder();
    	sb.append("<dl>");
    	// The support fragment appears in the header only when support is set.
    	String support = "";
    	if(getSupport()!=null) {
    		support = ", support: \"" + getSupport()+"\"";
    	}
    	// The header shows the escaped full name plus the access and support. The description is
    	// passed to the printer as stored.
    	AuraHTMLPrinter.addDLItem(sb, "&lt;"+getFullname()+"&gt;" + " (access: " + getAccesstypeString()+support+ ")" , description);
    	if(getUrl()!=null) {
    		AuraHTMLPrinter.addDLItem(sb, "See Also:", "<a href='" + getUrl()+"'>"+getUrl()+"</a>");
    	}
    	if(inherited) {
    	List<AuraElement> ext = getExtends();
    	if(!ext.isEmpty()) {
    		String label;
    		if(getType()==Type.INTERFACE) {
    			label = "All Superinterfaces";
    		}
    		else {
    			label = "Extends";
    		}
    		// For an interface, extends targets are labelled as superinterfaces, and otherwise as
    		// Extends.
    		AuraHTMLPrinter.addDLItem(sb, label, ext.stream().map(m -> "&lt;"+m.getFullname()+"&gt;").collect(Collectors.joining(",")));
    	}
    	List<AuraElement> imp = getImplements();
    	if(!imp.isEmpty()) {
    		String label;
    		if(getType()==Type.INTERFACE) {
    			label = "All Superinterfaces";
    		}
    		else {
    			label = "All implemented Interfaces";
    		}
    		AuraHTMLPrinter.addDLItem(sb, label, imp.stream().map(m -> "&lt;"+m.getFullname()+"&gt;").collect(Collectors.joining(",")));
    	}
    	// Elements that extend this one are listed under one label, whatever this element's type.
    	List<AuraElement> by = getExtendedBy();
    	if(!by.isEmpty()) {
    		String label = "All known Subinterfaces";
    		AuraHTMLPrinter.addDLItem(sb, label, by.stream().map(m -> "&lt;"+m.getFullname()+"&gt;").collect(Collectors.joining(",")));
    	}
    	}
		// The inherited order is computed once and reused for methods, attributes, registrations
		// and handlers, each placed after this element's own.
		List<AuraElement> ext = inherited ? doComputeClassOrder(this) : new ArrayList<>();
		List<AuraMethod> methods = getMethods();
		if (inherited) {
			ext.forEach(e -> methods.addAll(e.getMethods()));
		}
		if (methods != null && methods.size()>0) {
			AuraHTMLPrinter.addDLItem(sb, "Methods", methods.stream().map(m -> m.getFullHtml(this, false)).collect(Collectors.toList()));
		}
		List<AuraAttribute> attributes = getAttributes();
		if (inherited) {
			ext.forEach(e -> attributes.addAll(e.getAttributes()));
		}
		if (!attributes.isEmpty()) {
			AuraHTMLPrinter.addDLItem(sb, "Attributes", attributes.stream().map(a -> a.getFullHtml(this, false)).collect(Collectors.toList()));
		}
		List<EventRegistration> fires = getFires();
		if (inherited) {
			ext.forEach(e -> fires.addAll(e.getFires()));
		}
		if (!fires.isEmpty()) {
			AuraHTMLPrinter.addDLItem(sb, "Registered Events", fires.stream().map(a -> a.getFullHtml(this, false)).collect(Collectors.toList()));
		}
		List<EventHandler> handles = getHandles();
		if (inherited) {
			ext.forEach(e -> handles.addAll(e.getHandles()));
		}
		if (!handles.isEmpty()) {
			AuraHTMLPrinter.addDLItem(sb, "Event Handlers", handles.stream().map(a -> a.getFullHtml(this, false)).collect(Collectors.toList()));
		}
    	sb.append("</dl>");
    	return sb.toString();
    }
	
	
	@Override
	public Object getAdapter(Class adapter) {
		// Asking for AuraElement returns this element itself. Any other adapter type is left to
		// the parent.
		if(adapter==AuraElement.class) {
			return this;
		}
		return super.getAdapter(adapter);
	}
	@Override
	public String getHtml(boolean standalone) {
		// Without inherited members. The standalone form is closed off as a full page by
		// AuraHTMLPrinter.endPage.
		if(standalone) {
			StringBuilder sb = new StringBuilder(getHtmlString(null, false));
			AuraHTMLPrinter.endPage(sb);
			return sb.toString();
		}
		else {
			return getHtmlString(null, false);
		}
	}
	@Override
	public String getFullHtml(IAuraModelElement base, boolean standalone) {
		// Same shape as getHtml, but with inherited members and supertype lists included.
		if(standalone) {
			StringBuilder sb = new StringBuilder(getHtmlString(base, true));
			AuraHTMLPrinter.endPage(sb);
			return sb.toString();
		}
		else {
			return getHtmlString(base, true);
		}
	}
	public String getUrl() {
		return url;
	}
	public AuraElement setUrl(String url) {
		this.url = url;
		return this;
	}
	public String getSupport() {
		return support;
	}
	public AuraElement setSupport(String support) {
		this.support = support;
		return this;
	}
	
	public SupportType getSupportType() {
		// Uppercasing uses the English locale, so the conversion does not change with the default
		// locale. A value with no matching constant throws, is caught, and falls through to
		// DEFAULT, as a null value does.
		if(getSupport()!=null) {
			try {
				return SupportType.valueOf(getSupport().toUpperCase(Locale.ENGLISH));
			}
			catch(Exception e) {}
		}
		return SupportType.DEFAULT;
	}
}
