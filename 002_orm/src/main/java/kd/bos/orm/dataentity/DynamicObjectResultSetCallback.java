/*
 * Turns a JDBC result set into a list of entity objects, one per row. handle first builds one
 * converter per column. When no entity type was given, it builds a temporary type from the column
 * metadata; otherwise it matches each column to a simple property of the given type by name or
 * alias, ignoring case. For each row it creates an instance, reads every column through its
 * converter and sets the non-null values inside a beginInit/endInit bracket. A type built from
 * metadata is kept in the field, so later calls on the same instance reuse it.
 */
package kd.bos.orm.dataentity;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityCollection;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class DynamicObjectResultSetCallback<T> implements ResultSetHandler<List<T>> {
    /**
     * Entity type that rows become. When the no-argument constructor is used it stays null until
     * the first handle call builds it from that result set's metadata.
     */
    private IDataEntityType dt;

    public DynamicObjectResultSetCallback() {
    }

    public DynamicObjectResultSetCallback(IDataEntityType dt) {
        this.dt = dt;
    }

    @Override
    public List<T> handle(ResultSet rs) throws Exception {
        // try-with-resources closes the trace span whether the row loop finishes or throws.
        try(TraceSpan ts = Tracer.create(this.getClass().getSimpleName(), "handle");) {
            ResultSetMetaData resultSetMetaData = rs.getMetaData();
            int fieldCount = resultSetMetaData.getColumnCount();
            // Works as an out parameter, so createDtFromDb can return the new type and also fill
            // in the converter array.
            RefObject<DynamicObjectResultSetCallback.ConverterPair[]> refProperties = new RefObject();
            if (dt == null) {
                this.dt = createDtFromDb(resultSetMetaData, refProperties);
            } else {
                refProperties.argvalue = getConverters(resultSetMetaData, dt);
            }
            List dynamicObjects;
            // A DynamicObjectType gets a typed DynamicObjectCollection and any other type gets a
            // DataEntityCollection. Both are cast to ISupportInitialize so the whole load runs
            // inside one init bracket.
            if (dt instanceof DynamicObjectType) {
                dynamicObjects = new DynamicObjectCollection((DynamicObjectType) dt, null);
            } else {
                dynamicObjects = new DataEntityCollection();
            }
            DynamicObjectResultSetCallback.ConverterPair[] converterPairs = refProperties.argvalue;
            ((ISupportInitialize) dynamicObjects).beginInit();
            while (rs.next()) {
                Object obj = dt.createInstance();
                // Only instances that implement ISupportInitialize get the per-row
                // beginInit/endInit bracket.
                ISupportInitialize si = (ISupportInitialize) (obj instanceof ISupportInitialize ? obj : null);
                if (si != null) si.beginInit();
                // JDBC columns start at 1 and the converter array starts at 0, so column 1 reads
                // converterPairs[0].
                for (int i = 1; i <= fieldCount; i++) {
                    DynamicObjectResultSetCallback.ConverterPair pair = converterPairs[i - 1];
                    Object value = pair.get(rs, i);
                    // A SQL NULL is skipped, so the property keeps whatever value createInstance
                    // gave it.
                    if (value != null) {
                        pair.property.setValueFast(obj, value);
                    }
                }
                if (si != null) si.endInit();
                dynamicObjects.add(obj);
            }
            ((ISupportInitialize) dynamicObjects).endInit();
            return dynamicObjects;
        } catch (SQLException e) {
            // Only SQLException is wrapped as a KDException with the SQL error code; other
            // exceptions pass through the declared throws Exception.
            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
        }
    }

    /**
     * Registers one simple property per column, in column order, on a type named "tempObject", and
     * fills refProperties with a matching converter at the same index.
     */
    private static IDataEntityType createDtFromDb(ResultSetMetaData resultSetMetaData, RefObject<DynamicObjectResultSetCallback.ConverterPair[]> refProperties) {
        DynamicObjectType dt = new DynamicObjectType("tempObject");
        try {
            int fieldCount = resultSetMetaData.getColumnCount();
            refProperties.argvalue = new DynamicObjectResultSetCallback.ConverterPair[fieldCount];
            for (int i = 1; i <= fieldCount; i++) {
                String fieldName = resultSetMetaData.getColumnName(i);
                // An empty or repeated column name is replaced by "Property" plus its position.
                // For example, a second "id" column at position 3 becomes Property3.
                if (fieldName.isEmpty() || dt.getProperties().containsKey(fieldName)) {
                    fieldName = "Property" + i;
                }
                Class<?> propertyType = null;
                // A BigDecimal column with scale 0 becomes a Long property, so a whole-number
                // decimal column reads as Long. Every other column loads the class name the driver
                // reports, and any Clob type is then mapped to String.
                if (BigDecimal.class.getName().equals(resultSetMetaData.getColumnClassName(i))
                        && 0 == resultSetMetaData.getScale(i))
                    propertyType = Long.class;
                else {
                    propertyType = Class.forName(resultSetMetaData.getColumnClassName(i));
                    if (Clob.class.isAssignableFrom(propertyType)) { //lob字段按字符串处理
                        propertyType = String.class;
                    }
                }
                DynamicSimpleProperty property = new DynamicSimpleProperty(fieldName, propertyType, null);
                ISimpleProperty sp = dt.registerSimpleProperty(property);
                ConverterPair pair = new ConverterPair();
                pair.property = sp;
                // A property type with no registered reader makes FieldReaders.get throw, and the
                // catch below wraps that as a KDException.
                pair.fieldReader = FieldReaders.get(sp.getPropertyType());
                refProperties.argvalue[i - 1] = pair;
            }
            return dt;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
        }
    }

    private ConverterPair[] getConverters(ResultSetMetaData resultSetMetaData, IDataEntityType dt) {
        // Keys are lowercased names and aliases. An alias is put after its property's name, so an
        // alias equal to another property's name replaces that entry.
        final Map<String, ISimpleProperty> propertyMap = new HashMap<String, ISimpleProperty>(dt.getProperties().size());
        for (ISimpleProperty property : dt.getProperties().getSimpleProperties(true)) {
            propertyMap.put(property.getName().toLowerCase(), property);
            String alias = property.getAlias();
            if (!StringUtils.isBlank(alias)) {
                propertyMap.put(alias.toLowerCase(), property);
            }
        }

        try {
            ISimpleProperty sp = null;
            int fieldCount = resultSetMetaData.getColumnCount();
            ConverterPair[] pairs = new ConverterPair[fieldCount];
            for (int i = 1; i <= fieldCount; i++) {
                // Each column must match a property name or alias. Lowercasing the column name
                // lets "ID" and "id" find the same property.
                sp = propertyMap.get(resultSetMetaData.getColumnName(i).toLowerCase());
                ConverterPair pair = new ConverterPair();
                pair.property = sp;
                pair.fieldReader = FieldReaders.get(sp.getPropertyType());
                pairs[i - 1] = pair;
            }
            return pairs;
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
        }
    }

    /**
     * Pairs a target property with the reader for its Java type. get passes the property's dbType
     * on to the reader, which the boolean reader uses to decide how to read the column.
     */
    private static final class ConverterPair {
        private ISimpleProperty property;
        private IFieldReader fieldReader;

        public Object get(ResultSet rs, int colIndex) {
            try {
                return fieldReader.get(rs, property.getDbType(), colIndex);
            } catch (SQLException e) {
                // The SQLException is rethrown as a KDException whose message names the property
                // that failed to convert.
                throw new KDException(e, BosErrorCode.sQL, new Object[]{BosRes.get("bos-ormengine", "DynamicObjectResultSetCallback_0",
                        "Error:字段值类型转换错误,字段名:{0},{1}",
                        new Object[]{property.getName(), e.getMessage()})});
            }
        }
    }
}
