/*
 * Stores one event registration of a component as a database row. The row pairs the registering
 * component with the event element, plus an optional name, a description and a source range given
 * by offset and length. Chained setters fill the row, and getFullHtml renders it as one
 * definition-list entry through AuraHTMLPrinter. getFile finds the editor file by adapting the
 * component.
 */
package mega.core.model;

import com.google.common.base.Objects;

import jodd.db.oom.meta.DbColumn;
import jodd.db.oom.meta.DbTable;

import mega.ui.editors.AuraHTMLPrinter;
import mega.ui.outline.IAuraSelectable;

import org.eclipse.core.resources.IFile;

@DbTable
public class EventRegistration extends AuraSelectableDAO implements IAuraSelectable, IHTMLDescription
{
    /**
     * The registering component; getFullHtml compares it with the caller's base element to decide
     * whether to mark the registration as inherited.
     */
    @DbColumn private AuraElement component_id;
    @DbColumn private AuraElement event_id;
    @DbColumn private String name;
    @DbColumn private String description;
    @DbColumn private int coffset;
    @DbColumn private int length;
    
    public AuraElement getComponent() {
        return component_id;
    }

    public void setComponent(AuraElement component) {
        this.component_id = component;
    }

    public AuraElement getEvent() {
        return event_id;
    }

    public EventRegistration setEvent(AuraElement event) {
        this.event_id = event;
        return this;
    }

    public EventRegistration setName(String name) {
        this.name = name;
        return this;
    }

    public EventRegistration setDescription(String description) {
        this.description = description;
        return this;
    }
    @Override
    public String getDescription() {
        return description;
    }

    public EventRegistration setOffset(int offset) {
        coffset = offset;
        return this;
    }
    public EventRegistration setLength(int length) {
        this.length = length;
        return this;
    }
    @Override
    public int getLength() {
        return length;
    }
    @Override
    public int getOffset() {
        return coffset;
    }
    public String getName() {
        return name;
    }
    @Override
    public String getHtml(boolean standalone) {
        return getFullHtml(null, standalone);
    }
    
    @Override
    public String getFullHtml(IAuraModelElement base, boolean standalone) {
        StringBuilder sb = new StringBuilder();
        String n = "";
        if(getName()!=null)
            n+=getName()+" : ";
        // The event must already be set. Angle brackets are escaped so the tag shows as text: name
        // "change" and event "aura:valueChange" give "change : &lt;aura:valueChange&gt;".
        n+="&lt;"+getEvent().getFullname()+"&gt;";
        
        // Objects.equal treats two nulls as equal. When a base is given and differs from the
        // component, an inherited note naming the component is added, so the component must be
        // set.
        if(base!=null && !Objects.equal(getComponent(), base))
            n+=" <i>Inherited from &lt;"+getComponent().getFullname()+"&gt;</i>";
            
        AuraHTMLPrinter.addDL(sb, n, description);
        // Only standalone output closes the page; a caller embedding the fragment in a larger
        // document passes false.
        if(standalone)
            AuraHTMLPrinter.endPage(sb);
        return sb.toString();
    }

    @Override
    public IFile getFile()
    {
        // The component must be set; the cast expects its adapter to return an IFile or null.
        return (IFile) getComponent().getAdapter(IFile.class);
    }
}
