// Stand-in for the platform's managed-thread marker: threads here are unmanaged unless a feature is started.
package kd.bos.thread;

public class ManagedThreadFeature {
	private static final ThreadLocal<Boolean> managed = ThreadLocal.withInitial(() -> Boolean.FALSE);
	private final boolean value;
	private boolean old;

	public ManagedThreadFeature(boolean managed) {
		this.value = managed;
	}

	public static boolean isManaged() {
		return managed.get();
	}

	public void start() {
		old = managed.get();
		managed.set(value);
	}

	public void end() {
		managed.set(old);
	}
}
