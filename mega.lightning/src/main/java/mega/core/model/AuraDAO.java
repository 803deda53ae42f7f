package mega.core.model;

import jodd.db.oom.DbOomQuery;
import jodd.db.oom.meta.DbId;
import jodd.db.oom.sqlgen.DbSqlBuilder;

import mega.core.index.AuraWorkspace;
import mega.core.index.DbEntitySql;
import mega.core.index.SessionManager;

/**
 * A row of the index. Every operation runs inside the workspace session of the calling thread, and
 * each change is fired to the model listeners when the outermost session closes.
 */
public abstract class AuraDAO implements IAuraModelElement {

	@DbId
	protected Long id;

	public Long getId() {
		return id;
	}

	public void create() {
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			DbOomQuery q = DbOomQuery.query(DbEntitySql.insert(this));
			q.setGeneratedKey();
			q.executeUpdate();
			id = q.getGeneratedKey();
			AuraWorkspace.get().fire(new AuraModelEvent(this, AuraModelEvent.EventType.CREATE));
		}
	}

	/**
	 * Writes every column, so fields cleared to null are cleared in the row as well.
	 */
	public void update() {
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			DbOomQuery.query(DbEntitySql.updateAll(this)).executeUpdate();
			AuraWorkspace.get().fire(new AuraModelEvent(this, AuraModelEvent.EventType.UPDATE));
		}
	}

	public int delete() {
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			int count = DbOomQuery.query(DbEntitySql.deleteById(this)).executeUpdate();
			AuraWorkspace.get().fire(new AuraModelEvent(this, AuraModelEvent.EventType.DELETE));
			return count;
		}
	}

	/**
	 * Deletes the relations that start at this row (extends, implements, references and
	 * dependencies), which a new parse writes again. Returns the number of rows deleted.
	 */
	public int clear() {
		int count = 0;
		try (SessionManager.S s = AuraWorkspace.get().withSession()) {
			for (Class<?> relation : new Class<?>[] { Extends.class, Implements.class, References.class, Dependency.class }) {
				count += DbOomQuery.query(DbSqlBuilder.sql("delete from ").table(relation, "r").append(" where $r.source_id=")
						.valueRef("e").use("e", this)).executeUpdate();
			}
		}
		return count;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter != null && adapter.isInstance(this)) {
			return this;
		}
		return null;
	}

	@Override
	public int hashCode() {
		return 31 * getClass().hashCode() + (id == null ? 0 : id.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return id != null && id.equals(((AuraDAO) obj).id);
	}
}
