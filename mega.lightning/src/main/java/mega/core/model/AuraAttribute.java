/*
 * Holds one stored component attribute: its name, type, required flag, default value, access
 * level, source range and owning element. It builds several strings from these fields:
 * content-assist display and replacement text, a short display name, and HTML hover text. Both
 * getHtml and getFullHtml go through one private builder, and only getFullHtml can pass a base
 * element that triggers the inherited marker. Requests to adapt to a file or to the owning element
 * are passed to that element, and attributes sort by name.
 */
package mega.core.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import jodd.db.oom.meta.DbColumn;
import jodd.db.oom.meta.DbTable;

import mega.ui.editors.AuraHTMLPrinter;
import mega.ui.outline.IAuraSelectable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;

@DbTable
public class AuraAttribute extends AuraSelectableDAO implements IAuraModelElement, IAuraSelectable, IAdaptable, Comparable<AuraAttribute>, IHTMLDescription {

	@DbColumn
	private String name;
	
	@DbColumn
	private String description;
	
	@DbColumn
	private boolean required;
	
	@DbColumn
	private String type;
	
	@DbColumn
	private int coffset;
	
	@DbColumn
	private int length;
	
	@DbColumn
	private String defaultValue;
	
	@DbColumn
	private AccessType accesstype;

	/**
	 * The owning element; getAdapter and getFile both reach the workspace file through it.
	 */
	@DbColumn
	private AuraElement element_id;
		
	public AuraAttribute() {}
	    			
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public AuraElement getElement() {
		return element_id;
	}
	
	public void setElement(AuraElement element) {
		element_id = element;
	}

	public AccessType getAccessType() {
		return accesstype;
	}
	
	/**
	 * A null access type reads as the default, so this gives "internal" and never null; a set
	 * value is lowercased, for example PRIVATE gives "private".
	 */
	public String getAccessTypeString() {
		if(accesstype==null) {
			return AccessType.INTERNAL.toString().toLowerCase();
		}
		return accesstype.toString().toLowerCase();
	}
	
	public void setAccessType(AccessType accesstype) {
		this.accesstype = accesstype;
	}
	
	public void setRequired(boolean required) {
		this.required = required;
	}
	
	public boolean isRequired() {
		return required;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		// Adapting to a file is passed to the owning element, adapting to AuraElement returns that
		// element, and IAuraSelectable returns this attribute; any other class goes to the
		// superclass.
		if(adapter==IFile.class) {
			return getElement().getAdapter(adapter);
		}
		if(adapter==AuraElement.class) {
			return getElement();
		}
		if(adapter==IAuraSelectable.class) {
			return this;
		}
		return super.getAdapter(adapter);
	}
	
	/**
	 * With name "label", type "String" and the required flag set, this gives label: "String" -
	 * Required. A null type shows as "", and a null name gives an empty string.
	 */
	public String getContentAssistDisplayString() {
		StringBuilder sb = new StringBuilder();
		if(name!=null) {
			sb.append(name).append(": ").append('"').append(Strings.nullToEmpty(getType())).append('"');
			if(required) {
				sb.append(" - Required");
			}
		}
		return sb.toString();
	}
	
	public String getContentAssistReplacementString() {
		if(name!=null) {
			// Gives the name followed by an empty quoted value, for example label="" for
			// insertion.
			return new StringBuilder(name).append("=\"\"").toString();
		}
		return null;
	}
	
	/**
	 * In standalone mode this produces the description followed by a Type, Required and Access
	 * list, and the page is closed. Otherwise it produces a single list entry: a bold star if
	 * required, then "name : type", the default value in quotes, and the access level. For
	 * example, a required "label" of type "String" with default "x" gives <b>*</b>label : String
	 * ("x").
	 */
	private String populateHelpHovers(IAuraModelElement base, boolean standalone) {
		if(standalone) {
			StringBuilder sb = new StringBuilder();
			if(description!=null) {
				sb.append(description);
			}
			sb.append("<dl>");
			if(getDefaultValue()!=null) {
				AuraHTMLPrinter.addDLItem(sb, "Type", getType()+"(\""+getDefaultValue()+"\")");
			} else {
				AuraHTMLPrinter.addDLItem(sb, "Type", getType());
			}
			AuraHTMLPrinter.addDLItem(sb, "Required", Boolean.toString(isRequired()));
			AuraHTMLPrinter.addDLItem(sb, "Access", getAccessTypeString());
			sb.append("</dl>");
			AuraHTMLPrinter.endPage(sb);
			return sb.toString();
		} else {
			StringBuilder n = new StringBuilder();
			if(isRequired()) {
				n.append("<b>*</b>");
			}
			n.append(getName());
			n.append(" : ");
			n.append(getType());
			if(getDefaultValue()!=null) {
				n.append(" (\"");
				n.append(getDefaultValue());
				n.append("\")");
			}
			// Unlike the standalone list, the access level is shown here only when it has been set
			// explicitly.
			if(getAccessType()!=null) {
				n.append(" - ");
				n.append(getAccessTypeString());
			}
			StringBuilder sb2 = new StringBuilder();
			String n2 = n.toString();
			// The inherited marker is added only when a base is given and it differs from the
			// owning element.
			if(base!=null && !Objects.equal(getElement(), base)) {
				n2 += " <i>Inherited from &lt;"+getElement().getFullname()+"&gt;</i>";
			}
			AuraHTMLPrinter.addDL(sb2,
					n2,
					description);
			return sb2.toString();
		}
	}
			
	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("Name", name)
				.add("Description", description)
				.add("Type", type)
				.add("Required", required)
				.toString();
	}

	@Override
	public int compareTo(AuraAttribute o) {
		// Null names compare as empty, so unnamed attributes sort before named ones.
		return Strings.nullToEmpty(this.getName()).compareTo(Strings.nullToEmpty(o.getName()));
	}
	
	public String getDisplayName() {
		if(name!=null) {
			// Gives "label : String", with a "*" in front when required, for example "*label :
			// String".
			String retVal = new StringBuilder(name).append(" : ").append(getType()).toString();
			if(required) {
				retVal = new StringBuilder("*").append(retVal).toString();
			}
			return retVal;
		}
		return null;
	}

	@Override
	public int getLength() {
		return length;
	}
	
	public void setLength(int length) {
		this.length = length;
	}

	@Override
	public int getOffset() {
		return coffset;
	}
	
	public void setOffset(int offset) {
		this.coffset = offset;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
		
	@Override
	public String getHtml(boolean standalone) {
		return populateHelpHovers(null, standalone);
	}

	@Override
	public IFile getFile() {
		return (IFile) getElement().getAdapter(IFile.class);
	}

	@Override
	public String getFullHtml(IAuraModelElement base, boolean standalone) {
		return populateHelpHovers(base, standalone);		
	}
		
}
