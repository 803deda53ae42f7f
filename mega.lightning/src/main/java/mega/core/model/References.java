package mega.core.model;

import jodd.db.oom.meta.DbColumn;
import jodd.db.oom.meta.DbTable;

/**
 * Meta-data entry class to represent a "references" relation.  This relates things
 *  that just reference something in markup.
 */
@DbTable
public class References extends AuraDAO
{
    /**
     * Package-private like Extends: the source's markup references the target.
     */
    @DbColumn
    AuraElement source_id;
    @DbColumn
    AuraElement target_id;

    public AuraElement getSource()
    {
        return source_id;
    }

    public void setSource(AuraElement source)
    {
        this.source_id = source;
    }

    public AuraElement getTarget()
    {
        return target_id;
    }

    public void setTarget(AuraElement target)
    {
        this.target_id = target;
    }

}
