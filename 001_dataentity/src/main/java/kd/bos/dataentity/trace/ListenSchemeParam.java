package kd.bos.dataentity.trace;

/**
 * The setting of one trace listener scheme, keyed by its id in the trace configuration.
 */
public class ListenSchemeParam {

	private final String id;

	/**
	 * The id is stored as passed; null is not rejected.
	 */
	public ListenSchemeParam(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
