/*
 * Maps an Eclipse IPath to a string column for jodd database queries. It writes the path's string
 * form and turns a non-null column back into a Path; a null column gives null.
 */
package mega.core.index;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jodd.db.type.SqlType;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class PathSqlType extends SqlType<IPath> {

	@Override
	public void set(PreparedStatement st, int index, IPath value, int dbSqlType) throws SQLException {
		st.setString(index, value.toString());
	}

	@Override
	public IPath get(ResultSet rs, int index, int dbSqlType) throws SQLException {
		String s = rs.getString(index);
		if (s != null) {
			return new Path(s);
		}
		return null;
	}

}
