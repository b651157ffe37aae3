/*
 * Holds three flags, fixed by a private constructor, for a not-like hint: left percent, right
 * percent and escape. Its one shared instance, NOT_CONTAINS, sets all three flags.
 */
package kd.bos.orm.query;

public class NotLikeHint implements QFilterHint {
    private static final long serialVersionUID = -3374114861889076812L;
    private final boolean appendLeftPercent;
    private final boolean appendRightPercent;
    private final boolean escape;

    static public NotLikeHint NOT_CONTAINS = new NotLikeHint(true, true, true);

    private NotLikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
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
