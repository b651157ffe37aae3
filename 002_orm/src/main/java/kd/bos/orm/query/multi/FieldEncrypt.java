package kd.bos.orm.query.multi;

import java.util.Date;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.db.QueryMeta;
import kd.bos.encrypt.EncrypterFactory;

/**
 * Encrypts filter values of encrypted fields the way they are saved, so they compare with the
 * stored text.
 */
public final class FieldEncrypt {

	private FieldEncrypt() {
	}

	public static QueryMeta.Converter get(ISimpleProperty sp) {
		return v -> {
			// A null filter value stays null and is not encoded.
			if (v == null) {
				return null;
			}
			// dates are saved as their milliseconds
			Object value = v instanceof Date ? ((Date) v).getTime() : v;
			// Other values are encoded from their string form, e.g. Integer 5 as "5". FieldDecrypt
			// gives back a string, or a Timestamp for dates.
			return EncrypterFactory.getEncrypter().encode(String.valueOf(value));
		};
	}

	/**
	 * Privacy fields keep their values here.
	 */
	public static QueryMeta.Converter getPrivacyConverter(IPrivacyProperty pp) {
		// Values pass through unchanged.
		return v -> v;
	}
}
