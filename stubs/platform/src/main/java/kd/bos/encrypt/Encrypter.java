// Stand-in for the platform's field encrypter: a reversible encoding (Base64 of the UTF-8 text), so encrypted fields read back.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypter {
	public String encode(String text) {
		return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public String decode(String text) {
		return text == null ? null : new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
	}
}
