package mega.core.index;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jodd.db.type.SqlType;

import mega.core.model.JSMethod;

/**
 * Stores a JS method as its numeric id, like AuraElementSqlType; a SQL NULL reads back as null.
 */
public class JSMethodSqlType extends SqlType<JSMethod> {

	@Override
	public void set(PreparedStatement st, int index, JSMethod value, int dbSqlType) throws SQLException {
		st.setLong(index, value.getId());
	}

	@Override
	public JSMethod get(ResultSet rs, int index, int dbSqlType) throws SQLException {
		long id = rs.getLong(index);
		if (rs.wasNull()) {
			return null;
		}
		return AuraWorkspace.get().findById(JSMethod.class, id);
	}
}
