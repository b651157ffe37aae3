/*
 * Adds constructor shortcuts and property annotations on top of kd.bos.db.SqlParameter, which
 * holds the name, DbType and value. Every constructor leads to the three-argument one, which
 * passes all three to the superclass. Parts that are not given default to a null name, type 0 and
 * a null value.
 */
package kd.bos.dataentity;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

/**
 * 参数实体
 **/
public class SqlParameter extends kd.bos.db.SqlParameter {


    /* 初始化SqlParameter */
    public SqlParameter() {
        this(0, null);
    }

    /* 初始化SqlParameter及参数类型和值 */
    public SqlParameter(int parameterType, Object value) {
        this(null, parameterType, value);
    }

    /**
     * 指定参数名称、DbType、值、和参数类型SqlParameter<br>
     *
     * @param paramName        参数名称
     * @param parameterType    DbType值
     * @param val              参数值
     * @param parameterDirect  {@link ParameterDirection}
     * @deprecated Not Recommended
     */
    @Deprecated
    public SqlParameter(String paramName, int parameterType, Object val,
                        ParameterDirection parameterDirect) {
        // The direction argument is dropped, so ParameterDirection has no effect on the stored
        // parameter.
        this(paramName, parameterType, val);

    }

    /* 指定参数名称、DbType、值 */
    public SqlParameter(String paramName, int parameterType, Object val) {
        super(paramName, parameterType, val);
    }

    /**
     * The codes are 1, 2, 3 and 6, and getValue returns the code given to each constant.
     */
    public enum ParameterDirection {
        /**
         *  表示此参数是输入参数。 
         */
        Input(1),
        /**
         * 表示此参数是输出参数。
         */
        Output(2),
        /**
         * 表示此参数既可输入，也可输出。
         */
        InputOutput(3),
        /**
         * 表示此参数代表一个返回值。
         */
        ReturnValue(6);

        private int code;

        ParameterDirection(int paramValue) {
            code = paramValue;
        }

        public int getValue() {
            return code;
        }
    }

    @Override
    @SimplePropertyAttribute
    public String getName() {
        return super.getName();
    }

    @Override
    @SimplePropertyAttribute
    public int getDbType() {
        return super.getDbType();
    }

    @Override
    @SimplePropertyAttribute
    public Object getValue() {
        return super.getValue();
    }
}
