/*
 * Stores a directed link from a source element to a target element as two element columns, with
 * plain getters and setters.
 */
package mega.core.model;

import jodd.db.oom.meta.DbColumn;
import jodd.db.oom.meta.DbTable;

@DbTable
public class Dependency extends AuraDAO {
	
	@DbColumn
	AuraElement source_id;
	
	@DbColumn
	AuraElement target_id;
	
	public Dependency() {}

	public AuraElement getSource() {
		return source_id;
	}

	public void setSource(AuraElement source) {
		this.source_id = source;
	}

	public AuraElement getTarget() {
		return target_id;
	}

	public void setTarget(AuraElement target) {
		this.target_id = target;
	}
	

}
