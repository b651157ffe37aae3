// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): an ANTLR character stream whose look-ahead is
// upper-cased, so a grammar with upper-case keywords matches them in any case; getText keeps the original text.
package kd.bos.algo.sql.parser;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.misc.Interval;

public class NoCaseStringStream implements CharStream {

	private final CharStream in;

	public NoCaseStringStream(String text) {
		this.in = CharStreams.fromString(text);
	}

	@Override
	public int LA(int i) {
		int c = in.LA(i);
		return c <= 0 ? c : Character.toUpperCase(c);
	}

	@Override
	public String getText(Interval interval) {
		return in.getText(interval);
	}

	@Override
	public void consume() {
		in.consume();
	}

	@Override
	public int mark() {
		return in.mark();
	}

	@Override
	public void release(int marker) {
		in.release(marker);
	}

	@Override
	public int index() {
		return in.index();
	}

	@Override
	public void seek(int index) {
		in.seek(index);
	}

	@Override
	public int size() {
		return in.size();
	}

	@Override
	public String getSourceName() {
		return in.getSourceName();
	}
}
