/*
 * Stores one extends relation as a database row linking a source element to a target element, with
 * plain getters and setters over the two foreign-key columns.
 */
package mega.core.model;

import jodd.db.oom.meta.DbColumn;
import jodd.db.oom.meta.DbTable;

/**
 * Meta-data entry class to represent a "extends" relation
 */
@DbTable
public class Extends extends AuraDAO
{
    @DbColumn AuraElement source_id;
    @DbColumn AuraElement target_id;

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
