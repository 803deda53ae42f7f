/*
 * Maps an AuraElement column for the jodd database layer: writing stores only the element's long
 * id, and reading turns that id back into an element by looking it up in the workspace.
 */
package mega.core.index;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jodd.db.type.SqlType;

import mega.core.model.AuraElement;

public class AuraElementSqlType extends SqlType<AuraElement> {

	@Override
	public void set(PreparedStatement st, int index, AuraElement value, int dbSqlType) throws SQLException {
		// A null value throws NullPointerException here, since its id is read directly.
		st.setLong(index, value.getId());
	}

	@Override
	public AuraElement get(ResultSet rs, int index, int dbSqlType) throws SQLException {
		long id = rs.getLong(index);

		return AuraWorkspace
				.get()
				.findById(AuraElement.class, id);
	}
}
