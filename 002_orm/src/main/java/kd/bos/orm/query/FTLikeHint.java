/*
 * Holds three flags, fixed by a private constructor, for a full-text like hint: left percent,
 * right percent and escape. The shared CONTAINS sets all three; STARTWITH sets all but the left
 * percent.
 */
package kd.bos.orm.query;

public class FTLikeHint implements QFilterHint {
	private static final long serialVersionUID = -6793765403199235371L;
	private final boolean appendLeftPercent;
	private final boolean appendRightPercent;
	private final boolean escape;

	public static FTLikeHint CONTAINS = new FTLikeHint(true, true, true);
	public static FTLikeHint STARTWITH = new FTLikeHint(false, true, true);

	private FTLikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
		this.appendLeftPercent = appendLeftPercent;
		this.appendRightPercent = appendRightPercent;
		this.escape = escape;
	}

	public boolean isAppendLeftPercent() {
		return appendLeftPercent;
	}

	public boolean isAppendRightPercent() {
		return appendRightPercent;
	}

	public boolean isEscape() {
		return escape;
	}

}
