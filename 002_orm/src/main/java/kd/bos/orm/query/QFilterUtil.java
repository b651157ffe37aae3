/*
 * Turns IN-filter values into SQL pieces. getWithoutDuplicateInValues reduces arrays, collections,
 * iterables, a MultiBaseDataFilterValue or a single object to an Object array, and it
 * de-duplicates and size-checks most of these kinds. The getInQParameter overloads wrap that array
 * in a QParameter with either ? placeholders or inlined numbers. parametertoString renders the
 * same values as literal SQL text.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.util.DateUtil;

public class QFilterUtil {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter for dates printed
     * as literals.
     */
    private static final ThreadLocal<SimpleDateFormat> thSDF = ThreadLocals.create(() -> {
    	return DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss");
    });

    /**
     * isNumber is an exact class lookup in this set, so other Number types such as Byte or
     * BigInteger do not count as numeric.
     */
    private static final Set<Class<?>> numberClsSet = new HashSet<>();
    
    private static final Log logger = LogFactory.getLog(QFilterUtil.class);

    static{
        numberClsSet.add(int.class);
        numberClsSet.add(long.class);
        numberClsSet.add(short.class);
        numberClsSet.add(float.class);
        numberClsSet.add(double.class);

        numberClsSet.add(Integer.class);
        numberClsSet.add(Long.class);
        numberClsSet.add(Short.class);
        numberClsSet.add(Float.class);
        numberClsSet.add(Double.class);
        numberClsSet.add(BigDecimal.class);
    }
    
    public static boolean isNumber(Class<?> cls) {
        return numberClsSet.contains(cls);
    }
    
    /**
     * Doubles each single quote so the text fits inside a quoted SQL literal: it's becomes it''s.
     */
    private static String toSqlValueString(Object value) {
    	String v=String.valueOf(value);
    	return v.replaceAll("'", "''");
    }
    
    /**
     * Renders the values as a comma-separated literal list: null as '', numbers and Booleans bare,
     * dates quoted as yyyy-MM-dd HH:mm:ss, and other values as escaped quoted strings. The values
     * come de-duplicated from getInQParameter, so [1, "a'b", 1] gives 1 and 'a''b' in HashSet
     * order. Null or empty input gives "".
     */
    static String parametertoString(Object value) {
        	QParameter p= getInQParameter(value);
        	if(p==null) return "";
            Object[] params = p.getParameters();
            StringBuilder s = new StringBuilder(params.length*10);
            for (Object param : params) {
                if(s.length() > 0) s.append(',');
                if(param == null){
                    s.append("''");
                }else{
                    Class<?> cls = param.getClass();
                    if(isNumber(cls) || cls == Boolean.class){
                        s.append(param);
                    }else if(Date.class.isAssignableFrom(cls)){
                        s.append('\'').append(thSDF.get().format((Date)param)).append('\'');
                    }else if(cls.isArray()){
                        int n = Array.getLength(param);
                        for(int i=0; i<n; i++){
                            if(i>0) s.append(',');
                            // Each element goes back through parametertoString as a single value,
                            // so a nested null becomes an empty piece rather than ''.
                            s.append(parametertoString(Array.get(param, i)));
                        }
                    }else {
						// The check looks at the outer value, so each such element is written as
						// the same JSON-like object built from that outer value's fields.
						if(value instanceof MultiBaseDataFilterValue) {
							MultiBaseDataFilterValue multi=(MultiBaseDataFilterValue)value;							
							
							s.append("{\"baseDataName\":\"").append(multi.getBaseDataName()).append("\",\"joinProperty\":\"").append(multi.getJoinProperty()).append("\",\"value\":\"").append(multi.getValue()).append("\"}");
							
						}else {
                            s.append('\'').append(toSqlValueString(param)).append('\'');
						}
                    }
                }
            }
            return s.toString();
    }
    /**
     * Always uses ? placeholders: [3, 5, 3] gives ?,? with the two distinct values. Returns null
     * for null input or when no values remain.
     */
    static QParameter getInQParameter(Object value) {
        if(value==null) return null;
        Object[] params = getWithoutDuplicateInValues(value);
        int c = params.length;
        if(c>0){
            String sql = multiParamsSQL(c);
            return new QParameter(sql, 
            		params
            		);
        }
        return null;
    }
    
    /**
     * With sqlWithParam, multiParamsSQL(Object[]) inlines the values as number text, and the
     * QParameter gets an empty parameter array. Otherwise this overload behaves like the
     * package-level one.
     */
    public static QParameter getInQParameter(Object value, boolean sqlWithParam) {
        
        if(value==null) return null;
        Object[] params = getWithoutDuplicateInValues(value);
        int c = params.length;
        if(c>0){
        	if(sqlWithParam) {
        		String sql=multiParamsSQL(params);
        		return new QParameter(sql);
        	}
        	
            String sql = multiParamsSQL(c);
            return new QParameter(sql, 
            		params
            		);
        }
        return null;
    }

	/**
	 * Same as the overload above but for a ready array: nothing here de-duplicates or size-checks
	 * the values, and a null array throws.
	 */
	public static QParameter getInQParameter(Object[] params, boolean sqlWithParam) {
		int c = params.length;
		if (c > 0) {
			if (sqlWithParam) {
				String sql = multiParamsSQL(params);
				return new QParameter(sql);
			}

			String sql = multiParamsSQL(c);
			return new QParameter(sql, params);
		}
		return null;
	}
    
    /**
     * Joins c question marks with commas, so c = 3 gives ?,?,? and c = 0 gives an empty string.
     */
    static String multiParamsSQL(int c){
        StringBuilder s = new StringBuilder(c<<1);
        for(int i=0; i<c; i++){
            if(i>0) s.append(',');
            s.append('?');
        }
        return s.toString();
    }
    
    // 数值参数直接拼入SQL，其它类型不支持
    static String multiParamsSQL( Object[] params) {
        // Every non-null element must be a number; each is appended with its String form. The
        // array must not be empty.
        Object param0 = params[0];
        // Only the first element picks the branch. Later null elements are appended as the text
        // null, so [1, null, 2.5] yields 1,null,2.5. A null first element throws
        // NullPointerException when the message calls getClass.
        if (param0 instanceof Number)
        {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < params.length; i++) {
                if (params[i] != null && !(params[i] instanceof Number))
                    throw new KDException(BosErrorCode.bOS, new Object[] { "Unsupported data type:" + params[i].getClass() });
                if (i > 0)
                    s.append(',');
                s.append(params[i]);
            }
            return s.toString();
        }

        throw new KDException(BosErrorCode.bOS, new Object[] { "Unsupported data type:" + param0.getClass() });

    }

    /**
     * Arrays (primitive ones too, since Array.get boxes), non-Set collections and other iterables
     * pass through a HashSet, which drops equal duplicates and loses order; the distinct count
     * then goes to HugeInConfig.limitInSize. A Set is copied without that check. A
     * MultiBaseDataFilterValue is unwrapped to its collection's elements or its single value, even
     * null, with no de-duplication or size check. Any other object becomes a one-element array.
     */
    public static Object[] getWithoutDuplicateInValues(Object values) {
        if(values==null) return null;
        long startTime=System.currentTimeMillis();
        Object[] params=null;
        if(values.getClass().isArray()) {
        	int c=Array.getLength(values);
        	Set<Object> set=new HashSet<>(c);
        	for(int i=0;i<c;i++) {
        		set.add(Array.get(values, i));
        	}
        	c=set.size();
        	HugeInConfig.limitInSize(c);
        	params=set.toArray(new Object[c]);
        }
        else if(values instanceof Set) {
        	params=((Set<?>)values).toArray(new Object[((Set<?>)values).size()]);
        }
        else if(values instanceof Collection) {
            Set<Object> set=new HashSet<>((Collection<?>) values);
            int c=set.size();
        	HugeInConfig.limitInSize(c);
            params=set.toArray(new Object[c]);
        }else if(values instanceof Iterable) {
        	//default capacity
        	Set<Object> set=new HashSet<>(16);
        	for(Object i:((Iterable<?>)values)) {
        		set.add(i);
        	}
        	int c=set.size();
        	HugeInConfig.limitInSize(c);
        	params=set.toArray(new Object[c]);
        }else if(values instanceof MultiBaseDataFilterValue){
            Object originValue=((MultiBaseDataFilterValue)values).getValue();
            if(originValue instanceof Collection) {
                params = ((Collection<?>) originValue).toArray();
            }else{
                params = new Object[]{originValue};
            }
        }
        else {
        	
            params=new Object[]{values};
        }
        if(true==ORMConfig.LOG_RECORD.getBoolean()){
            logger.info("getWithoutDuplicateInValues cost : [" + (System.currentTimeMillis() - startTime)+"]ms");
        }
        return params;
    }

    /**
     * Counts values as given, without de-duplication: array length, collection size, or a full
     * iteration for other iterables. A MultiBaseDataFilterValue counts 0 for a null value and its
     * collection's size for a collection value. So [3, 3] counts 2 here, while getInQParameter
     * keeps one parameter.
     */
    public static int getValueSize(Object values){
        if(values==null) return 0;
        if(values.getClass().isArray()) {
            return Array.getLength(values);
        }
        else if(values instanceof Collection) {
            return ((Collection<?>)values).size();
        }else if(values instanceof Iterable) {
            int count = 0;
            for(Object i:((Iterable<?>)values)) {
                count++;
            }
            return count;
        }else if(values instanceof MultiBaseDataFilterValue){
            Object originValue=((MultiBaseDataFilterValue)values).getValue();
            if(originValue==null) return 0;
            if(originValue instanceof Collection){
                return ((Collection<?>)originValue).size();
            }
        }
        return 1;

    }

}
