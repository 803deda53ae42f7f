/*
 * Stores a CSS file tied to its component. Adapting to AuraElement gives that component, and other
 * requests fall through to AuraFile's path-based file lookup.
 */
package mega.core.model;

import jodd.db.oom.meta.DbColumn;
import jodd.db.oom.meta.DbTable;

import org.eclipse.core.runtime.IAdaptable;

@DbTable
public class CSSFile extends AuraFile implements IAuraModelElement, IAdaptable {
	
	@DbColumn
	private AuraElement component_id;
	
	public CSSFile() {
		super();
	}
		
	@Override
	public String toString() {
		// Shows only the final path segment, which is the file name.
		return getPath().lastSegment();
	}

	public AuraElement getComponent() {
		return component_id;
	}
	
	public void setComponent(AuraElement component) {
		this.component_id = component;
	}	
	
	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		// AuraElement is checked before the inherited file adapter.
		if(adapter==AuraElement.class) {
			return getComponent();
		}
		return super.getAdapter(adapter);
	}

}
