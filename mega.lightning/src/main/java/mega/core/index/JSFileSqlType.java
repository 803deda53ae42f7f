package mega.core.index;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jodd.db.type.SqlType;

import mega.core.model.JSFile;

/**
 * Stores a JS file as its numeric id, like AuraElementSqlType; a SQL NULL reads back as null.
 */
public class JSFileSqlType extends SqlType<JSFile> {

	@Override
	public void set(PreparedStatement st, int index, JSFile value, int dbSqlType) throws SQLException {
		st.setLong(index, value.getId());
	}

	@Override
	public JSFile get(ResultSet rs, int index, int dbSqlType) throws SQLException {
		long id = rs.getLong(index);
		if (rs.wasNull()) {
			return null;
		}
		return AuraWorkspace.get().findById(JSFile.class, id);
	}
}
