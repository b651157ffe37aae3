// Stand-in for the platform's static encryption helper, over the factory's encrypter.
package kd.bos.encrypt;

public class Encrypters {
	public static String encode(String text) {
		return EncrypterFactory.getEncrypter().encode(text);
	}

	public static String decode(String text) {
		return EncrypterFactory.getEncrypter().decode(text);
	}
}
