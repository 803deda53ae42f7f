package mega.core.index;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import jodd.db.type.SqlType;

/**
 * Stores an enum constant (Type, EventType, AccessType) as its name, the form that the seed SQL
 * writes; the read string is turned back into the constant by jodd's type conversion.
 */
@SuppressWarnings("rawtypes")
public class EnumSqlType extends SqlType<Object> {

	@Override
	public void set(PreparedStatement st, int index, Object value, int dbSqlType) throws SQLException {
		st.setString(index, ((Enum) value).name());
	}

	@Override
	public Object get(ResultSet rs, int index, int dbSqlType) throws SQLException {
		return rs.getString(index);
	}
}
