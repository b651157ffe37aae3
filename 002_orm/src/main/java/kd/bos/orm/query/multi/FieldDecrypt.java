package kd.bos.orm.query.multi;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.db.QueryMeta;
import kd.bos.encrypt.EncrypterFactory;

/**
 * Decrypts the selected values of encrypted fields.
 */
public final class FieldDecrypt {

	private FieldDecrypt() {
	}

	public static QueryMeta.Converter get(ISimpleProperty sp) {
		Class<?> type = sp.getPropertyType();
		// Decided once per property, not per value.
		boolean date = type != null && Date.class.isAssignableFrom(type);
		return v -> {
			if (v == null) {
				return null;
			}
			// Any value is decoded from its string form. A decoded date such as "1700000000000"
			// becomes a Timestamp; a blank one stays the decoded string.
			String s = EncrypterFactory.getEncrypter().decode(String.valueOf(v));
			// dates are saved as their milliseconds
			return date && !s.trim().isEmpty() ? new Timestamp(Long.parseLong(s.trim())) : s;
		};
	}

	/**
	 * Privacy fields are read as stored; the privacy data set fills them in.
	 */
	public static QueryMeta.Converter getPrivacyConverter(IPrivacyProperty pp) {
		// Values pass through unchanged.
		return v -> v;
	}
}
