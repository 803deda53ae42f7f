/*
 * Holds one stored event handler: the component declaring it, the handled event element, its name,
 * bound action, value, description and source range. Most setters return the handler so calls can
 * chain, while setEvent and setValue do not. Both interface HTML methods end in getHtml(base,
 * standalone), which builds one definition-list entry. Its heading is chosen from the name, value
 * and event, an inherited marker is added when the base differs from the owning component, and the
 * body reads "Bound to" the action.
 */
package mega.core.model;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import jodd.db.oom.meta.DbColumn;
import jodd.db.oom.meta.DbTable;

import mega.ui.editors.AuraHTMLPrinter;
import mega.ui.outline.IAuraSelectable;

import org.eclipse.core.resources.IFile;

@DbTable
public class EventHandler extends AuraSelectableDAO implements IAuraSelectable, IHTMLDescription {

	public EventHandler() {
		super();
	}
	
	@DbColumn
	private AuraElement component_id;
	
	@DbColumn
	private AuraElement event_id;
	
	@DbColumn
	private String name;
	
	@DbColumn
	private String action;
	
	@DbColumn
	private String description;
	
	@DbColumn
	private int coffset;
	
	@DbColumn
	private int length;
	
	@DbColumn
	private String value;
	
	public AuraElement getComponent() {
		return component_id;
	}

	public EventHandler setComponent(AuraElement component) {
		this.component_id = component;
		return this;
	}

	public AuraElement getEvent() {
		return event_id;
	}
	
	public void setEvent(AuraElement event) {
		this.event_id = event;
	}
	
	public EventHandler setName(String name) {
		this.name = name;
		return this;
	}
	
	public EventHandler setAction(String action) {
		this.action = action;
		return this;
	}
	
	public String getAction() {
		return action;
	}
	
	public EventHandler setOffset(int offset) {
		this.coffset = offset;
		return this;
	}
	
	public EventHandler setLength(int length) {
		this.length = length;
		return this;
	}
	
	@Override
	public int getOffset() {
		return coffset;
	}

	@Override
	public int getLength() {
		return length;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	public String getFullHtml(IAuraModelElement base, boolean standalone) {
		// Passes the base through, so an inherited marker can appear.
		return getHtml(base, standalone);
	}
	
	@Override
	public String getHtml(boolean standalone) {
		return getHtml(null, standalone);
	}
	
	public String getHtml(IAuraModelElement base, boolean standalone) {
		String n = "";
		// When both name and event are known, the heading reads, for example, "init handles
		// ns:evt".
		if(getName()!=null
				&& getEvent()!=null) {
			n = new StringBuilder(getName()).append(" handles ").append(getEvent().getFullname()).toString();
		} else {
			// Otherwise the parts are appended without separators: name "change" with value "v.x"
			// gives "change of v.x", and an event's full name follows directly after them.
			n += Strings.nullToEmpty(getName());
			if(getValue()!=null) {
				n += " of "+getValue();
			}
			if(getEvent()!=null) {
				n += Strings.nullToEmpty(getEvent().getFullname());
			}
		}
		StringBuilder sb2 = new StringBuilder();
		// The owning component, not the event, is compared with the base.
		if(base!=null && !Objects.equal(getComponent(), base)) {
			n += " <i>Inherited from &lt;"+getComponent().getFullname()+"&gt;</i>";
		}
		StringBuilder d = new StringBuilder();
		// A null action is printed as "null". A description, when present, follows after a single
		// space.
		d.append("Bound to ").append(this.action);
		if(getDescription()!=null) {
			d.append(new StringBuilder(" ").append(getDescription()).toString());
		}
		AuraHTMLPrinter.addDL(sb2,
				n,
				d.toString());
		// The page is closed only for standalone output.
		if(standalone) {
			AuraHTMLPrinter.endPage(sb2);
		}
		return sb2.toString();
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	public EventHandler setDescription(String description) {
		this.description = description;
		return this;
	}

	@Override
	public IFile getFile() {
		// The file is found through the declaring component, not through the handled event.
		return (IFile) getComponent().getAdapter(IFile.class);
	}
	
}
