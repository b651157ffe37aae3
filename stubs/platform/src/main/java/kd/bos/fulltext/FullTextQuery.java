// Stand-in for the full-text service's query: the ids of an entity's documents that match a filter.
package kd.bos.fulltext;

public interface FullTextQuery {
	String[] query(String entityName, FTFilter filter);
}
