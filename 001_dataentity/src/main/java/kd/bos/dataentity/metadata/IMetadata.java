/*
 * Common metadata contract; the display name defaults to a new LocaleString built from getName on
 * each call.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IMetadata extends Cloneable {
	
	public String getName();
	
	default LocaleString getDisplayName() {
		return new LocaleString(getName());
	}

	public String getAlias();

	public boolean isDbIgnore();

	public Object clone() throws CloneNotSupportedException;
}
