// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): a syntax error with its position.
package kd.bos.algo.sql.parser;

public class ParseError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int line;
	private final int charPositionInLine;
	private final String msg;

	public ParseError(int line, int charPositionInLine, String msg) {
		super("line " + line + ":" + charPositionInLine + " " + msg);
		this.line = line;
		this.charPositionInLine = charPositionInLine;
		this.msg = msg;
	}

	public int getLine() {
		return line;
	}

	public int getCharPositionInLine() {
		return charPositionInLine;
	}

	public String getMsg() {
		return msg;
	}
}
