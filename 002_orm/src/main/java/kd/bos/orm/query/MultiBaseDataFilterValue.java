/*
 * Mutable filter value that pairs a raw value with a base data name and a join property name.
 * QFilterUtil unwraps it: a collection value gives one IN parameter per element and any other
 * value gives a single parameter. parametertoString can print the three fields as a JSON-like
 * object.
 */
package kd.bos.orm.query;

public class MultiBaseDataFilterValue implements FilterValue {

    private static final long serialVersionUID = -7194347055529047789L;
    /**
     *主属性
     */
    private String baseDataName;
    
    /**
     *关联属性名
     */
    private String joinProperty;
    
    private Object value;
    public MultiBaseDataFilterValue(String baseDataName, String joinProperty, Object value) {
        this.baseDataName = baseDataName;
        this.joinProperty = joinProperty;
        this.value = value;
    }
    public String getBaseDataName() {
        return baseDataName;
    }
    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }
    public Object getValue() {
        return value;
    }
    public void setValue(Object value) {
        this.value = value;
    }
    public String getJoinProperty() {
        return joinProperty;
    }
    public void setJoinProperty(String joinProperty) {
        this.joinProperty = joinProperty;
    }
}
