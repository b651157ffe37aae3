/*
 * Keeps an ordered list of writers and passes each write and close call to them in the order they
 * were added.
 */
package kd.bos.dataentity.trace;

import java.util.ArrayList;
import java.util.List;

/**
 * 输出列表
 * 
 */
public class WriterManager {

	private List<EntityTraceWriter> writers;

	public WriterManager() {
		this.writers = new ArrayList<>(2);
	}

	/**
	 * Drops every registered writer, so writers must be added again afterwards.
	 */
	public void init() {
		this.writers.clear();
	}

	public void addWriter(EntityTraceWriter writer) {
		this.writers.add(writer);
	}

	public void write(EntityTraceSpanInfo span, String event, EntityTraceWriter.InfoLevel level) {
		for (EntityTraceWriter writer : writers) {
			writer.write(span, event, level);
		}
	}

	public void close(EntityTraceSpanInfo span) {
		for (EntityTraceWriter writer : writers) {
			writer.close(span);
		}
	}

}
