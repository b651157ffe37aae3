package kd.bos.orm.query;

import java.io.Serializable;

/** 筛选值的标识接口
 */
public interface FilterValue extends Serializable {

}
