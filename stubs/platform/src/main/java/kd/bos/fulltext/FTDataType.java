// Stand-in for the full-text service's value kinds.
package kd.bos.fulltext;

public enum FTDataType {
	STRING, LONG, FLOAT, DATE
}
