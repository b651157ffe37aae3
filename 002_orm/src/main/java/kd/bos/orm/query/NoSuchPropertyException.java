/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package kd.bos.orm.query;

import kd.sdk.annotation.SdkPublic;

/**
 * 没有此字段
 */
@SdkPublic
public class NoSuchPropertyException extends RuntimeException {

    private static final long serialVersionUID = -8868046076476040210L;

    public NoSuchPropertyException(String msg) {
        super(msg);
    }
}
