// Stand-in for the platform's encrypter factory.
package kd.bos.encrypt;

public class EncrypterFactory {
	private static final Encrypter encrypter = new Encrypter();

	public static Encrypter getEncrypter() {
		return encrypter;
	}
}
