/*
 * Maps Java property types to readers that take one column value from a ResultSet. The map is
 * filled once in the static initializer, and each primitive shares a reader with its wrapper type.
 * get returns the reader for a type and throws for any type that is not registered.
 */
package kd.bos.orm.dataentity;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

class FieldReaders {
    /**
     * Written only during static initialization and only read afterwards.
     */
    private static final Map<Class<?>, IFieldReader> readers = new HashMap<>();

    static {
        final IFieldReader shortFieldReader = new IFieldReader() {
            public Object get(ResultSet rs, int dbType, int i) throws SQLException {
                // JDBC getShort returns 0 for SQL NULL, so this reader gives 0 rather than null.
                return rs.getShort(i);
            }
        };
        readers.put(short.class, shortFieldReader);
        readers.put(Short.class, shortFieldReader);

        final IFieldReader intFieldReader = new IFieldReader() {
            public Object get(ResultSet rs, int dbType, int i) throws SQLException {
                return rs.getInt(i);
            }

            // For a nullable column it reads the raw object and parses its text, cutting it at the
            // first dot: 12.0 and 12.9 both give 12, and NULL gives null. A column that does not
            // allow null uses getInt, where NULL becomes 0.
            @Override
            public Object get(ResultSet rs, DbMetadataColumn column, int i) throws SQLException {
                if (column.getEnableNull()) {
                    Object value = rs.getObject(i);
                    if (value != null) {
                        if (value.toString().indexOf(".") >= 0)
                            return Integer.valueOf(value.toString().substring(0, value.toString().indexOf(".")));
                        else
                            return Integer.valueOf(value.toString());
                    } else
                        return null;
                } else
                    return rs.getInt(i);
            }

        };
        readers.put(int.class, intFieldReader);
        readers.put(Integer.class, intFieldReader);

        final IFieldReader longFieldReader = new IFieldReader() {
            public Object get(ResultSet rs, int dbType, int i) throws SQLException {
                return rs.getLong(i);
            }

            // Same as the int reader but yields Long. For example, "1234567890123.00" is cut to
            // "1234567890123" and parsed.
            @Override
            public Object get(ResultSet rs, DbMetadataColumn column, int i) throws SQLException {
                if (column.getEnableNull()) {
                    Object value = rs.getObject(i);
                    if (value != null) {
                        if (value.toString().indexOf(".") >= 0)
                            return Long.valueOf(value.toString().substring(0, value.toString().indexOf(".")));
                        else
                            return Long.valueOf(value.toString());
                    } else
                        return null;
                } else
                    return rs.getLong(i);
            }
        };
        readers.put(long.class, longFieldReader);
        readers.put(Long.class, longFieldReader);

        readers.put(String.class, new IFieldReader() {
            public Object get(ResultSet rs, int dbType, int i) throws SQLException {
                return rs.getString(i);
            }
        });
        // A locale string property is read as a plain string.
        readers.put(ILocaleString.class, new IFieldReader() {
            public Object get(ResultSet rs, int dbType, int i) throws SQLException {
                return rs.getString(i);
            }
        });

        final IFieldReader boolFieldReader = new IFieldReader() {
            public Object get(ResultSet rs, int dbType, int i) throws SQLException {
                // When dbType is 1 the column is read as text and only "1" counts as true; any
                // other dbType uses getBoolean.
                if (dbType == 1)
                    return "1".equals(rs.getString(i));
                return rs.getBoolean(i);
            }
        };
        readers.put(boolean.class, boolFieldReader);
        readers.put(Boolean.class, boolFieldReader);

        readers.put(java.math.BigDecimal.class, new IFieldReader() {
            public Object get(ResultSet rs, int dbType, int i) throws SQLException {
                return rs.getBigDecimal(i);
            }
        });

        // java.util.Date and java.sql.Date properties both receive a Timestamp, so the time of day
        // is kept.
        readers.put(Date.class, new IFieldReader() {
            public Object get(ResultSet rs, int dbType, int i) throws SQLException {
                return rs.getTimestamp(i);
            }
        });

        readers.put(java.sql.Date.class, new IFieldReader() {
            public Object get(ResultSet rs, int dbType, int i) throws SQLException {
                return rs.getTimestamp(i);
            }
        });

        readers.put(Timestamp.class, new IFieldReader() {
            public Object get(ResultSet rs, int dbType, int i) throws SQLException {
                return rs.getTimestamp(i);
            }
        });
    }

    public static IFieldReader get(Class<?> clasz) {
        IFieldReader fieldreader = readers.get(clasz);
        // Types not in the map, such as Double or byte[], fail here with a localized "unsupported
        // property type" message.
        if (fieldreader == null) {
            throw new RuntimeException(BosRes.get("bos-ormengine", "FieldReaders_0", "不支持的属性类型:{0}", new Object[]{clasz.getName()}));
        }
        return fieldreader;
    }
}
