/*
 * Wraps a string id made by DB.genStringId at creation, and the private constructor leaves
 * create() as the only factory. hashCode and toString both come from that string.
 */
package kd.bos.dataentity.utils;

import java.io.Serializable;

import kd.bos.db.DB;
import kd.sdk.annotation.SdkInternal;

/**
 * The type Uuid.
 */
public class Uuid16 implements Serializable {
	private static final long serialVersionUID = -2669965391494374578L;
	private String str36;
    
    /**
     * <p>Title: create</p >
     * @return Uuid16
     */
    public static Uuid16 create() {
        Uuid16 instance = new Uuid16();
        return instance;
    }

    private Uuid16() {
        str36 = DB.genStringId("");
    }
    
    @Override
    @SdkInternal
    public int hashCode(){
    	return str36.hashCode();
    }


    @Override
    public String toString() {
        return  str36;
    }
}
