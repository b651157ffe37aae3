/*
 * Holds three flags, fixed by a private constructor, for a like hint: prepend a percent wildcard,
 * append one, and escape the value. CONTAINS sets both wildcards, STARTWITH only the right one and
 * ENDWITH only the left one. All three shared instances set escape.
 */
package kd.bos.orm.query;

public class LikeHint implements QFilterHint {

    private static final long serialVersionUID = -5988883867390653842L;
    private final boolean appendLeftPercent;
    private final boolean appendRightPercent;
    private final boolean escape;

    public static LikeHint CONTAINS = new LikeHint(true, true, true);
    public static LikeHint STARTWITH = new LikeHint(false, true, true);
    public static LikeHint ENDWITH = new LikeHint(true, false, true);

    private LikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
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
