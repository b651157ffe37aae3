// Stand-in for the full-text service's comparison kinds.
package kd.bos.fulltext;

public enum FTCompare {
	LIKE
}
