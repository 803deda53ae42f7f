package mega.core.index;

/**
 * The entity SQL builders of jodd (find, findById, findByColumn, count, from, insert, updateAll,
 * deleteById), reached under the index package.
 */
public class DbEntitySql extends jodd.db.oom.sqlgen.DbEntitySql {
}
