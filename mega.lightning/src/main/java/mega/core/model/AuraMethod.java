/*
 * Holds one stored method of an element: its name, description, action string, access level,
 * source range and owning element. Hover HTML is built by getFullHtml as a single definition-list
 * entry, and getHtml calls it without a base, so no inherited marker appears. Adapter and file
 * requests fall back to the owning element.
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
public class AuraMethod extends AuraSelectableDAO implements IAuraModelElement, IAdaptable, IAuraSelectable, IHTMLDescription {

	@DbColumn
	private String name;
	
	@DbColumn
	private String description;
	
	@DbColumn
	private String action;
	
	@DbColumn
	private AccessType accesstype;
	
	@DbColumn
	private AuraElement element_id;
	
	@DbColumn
	private int coffset;
	
	@DbColumn
	private int length;
	
	public AuraMethod() {
		super();
	}
	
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
	
	public void setAccessType(AccessType accesstype) {
		this.accesstype=accesstype;
	}
	
	public void setAction(String action) {
		this.action = action;
	}
	
	public String getAction() {
		return action;
	}
	
	public void setOffset(int offset) {
		this.coffset = offset;
	}
	
	public void setLength(int length) {
		this.length = length;
	}
	
	@Override
	public int getOffset() {
		return coffset;
	}
	
	@Override
	public int getLength() {
		return length;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		// The superclass is asked first, and only a null answer defers to the owning element. This
		// way the element's file and the element itself stay reachable from a method.
		Object o = super.getAdapter(adapter);
		if(o==null) {
			return getElement().getAdapter(adapter);
		}
		return o;
	}

	@Override
	public String getHtml(boolean standalone) {
		return getFullHtml(null, standalone);
	}

	@Override
	public String getFullHtml(IAuraModelElement base, boolean standalone) {
		StringBuilder sb = new StringBuilder();
		// String.valueOf prints a null name as "null", and a null action prints as nothing. For
		// example, name "init" with action "c.doInit" gives "init() c.doInit".
		String n = new StringBuilder(String.valueOf(getName())).append("() ").append(Strings.nullToEmpty(getAction())).toString();
		// The inherited marker appears only when a base is given and it is not the element that
		// owns this method.
		if(base!=null && !Objects.equal(getElement(), base)) {
			n += " <i>Inherited from &lt;"+getElement().getFullname()+"&gt;</i>";
		}
		AuraHTMLPrinter.addDL(sb,
				n,
				getDescription());
		// The page is closed only for standalone output; embedded entries are left open so callers
		// can combine them.
		if(standalone) {
			AuraHTMLPrinter.endPage(sb);
		}
		return sb.toString();
	}

	@Override
	public IFile getFile() {
		return (IFile) getElement().getAdapter(IFile.class);
	}

}
