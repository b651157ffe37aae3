/*
 * Parses an OQL string into a QInfo that holds the raw text of each clause. The static parse picks
 * one of two paths based on a flag tied to the orm.oql.parser.newVersion setting: either a fresh
 * instance splits the text into tokens and cuts out clauses by keyword, or an ANTLR lexer and
 * parser build a tree that QExprVisitor turns into the QInfo. The hand-written path keeps a token
 * list, an upper-case twin of it and one shared cursor. Each clause step searches forward from the
 * cursor for its keyword, so oql() must run the steps in statement order. Keywords match without
 * regard to case, but the stored text keeps its original case and spacing.
 */
package kd.bos.orm.query.oql.q.parser;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.sql.parser.NoCaseStringStream;
import kd.bos.algo.sql.parser.ParseError;
import kd.bos.orm.query.oql.q.QLexer;
import kd.bos.orm.query.oql.q.expr.QInfo;
import kd.bos.orm.query.oql.q.visitor.QExprVisitor;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.ParseCancellationException;

/**
 * q语言
 */
public final class QParser {

    // 开启新版本,旧版本可以在启动参数加上 orm.oql.parser.newVersion=false
    private static boolean newVersion = true;
	
	static {
        // The callback overwrites the flag with each value observed for the setting.
        ConfigurationUtil.observeBoolean("orm.oql.parser.newVersion", newVersion, value -> newVersion = (boolean) value);
    }
	
	/**
	 * While the flag is on, every call builds a new instance, because an instance carries cursor
	 * state.
	 */
	public static QInfo parse(String oql) {
	    if (newVersion) {
	        return new QParser(oql).parse();
	    }
	    
        try (TraceSpan ts = Tracer.create("ORM", "parse_oql")) {
            QLexer lexer = new QLexer(new NoCaseStringStream(oql));
            CommonTokenStream tokenStream = new CommonTokenStream(lexer);
            kd.bos.orm.query.oql.q.QParser parser = new kd.bos.orm.query.oql.q.QParser(tokenStream);
            try {
                try {
                    // 首选效率高的SLL
                    parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
                } catch (ParseCancellationException pce) {
                    // 如果失败改为效率低的LL
                    tokenStream.reset();
                    parser.reset();
                    parser.getInterpreter().setPredictionMode(PredictionMode.LL);
                    
                }
                
                QExprVisitor qv = new QExprVisitor();
                parser.parse().accept(qv); 
                
                return qv.getQInfo();
                
            } catch (ParseError pe) {
                // Grammar errors report line, column, reason and the full statement, and keep the
                // ParseError as the cause.
                throw new QParseException(String.format("OQL parse error at line %d:%d, cause %s: %s", pe.getLine(), pe.getCharPositionInLine(), pe.getMsg(), oql), pe);
            } catch (Exception ex) {
                // Any other failure inside this block also reaches callers as QParseException.
                throw new QParseException("OQL parse error: " + oql, ex);
            }
        }
        
	}

    private final String oql;
    /**
     * Characters of the statement, read once by parseTokens.
     */
    private final char[] chs;
    /**
     * Reused scan buffers: nextTo gathers original-case text for results, and upNextTo gathers the
     * upper-case twins for keyword matching.
     */
    private final StringBuilder nextTo = new StringBuilder(32);
    private final StringBuilder upNextTo = new StringBuilder(32);

    /**
     * Parallel lists: upTokens.get(k) is tokens.get(k) in upper case, so one index addresses the
     * same token in both.
     */
    private List<String> tokens;
    private List<String> upTokens;
    /**
     * After parseTokens, n is the token count; while splitting it briefly holds the character
     * count. i is the cursor that all clause steps share.
     */
    private int n, i;

    private QInfo ret;

    public QParser(String oql) {
        this.oql = oql;
        chs = oql.toCharArray();
    }

    /**
     * Tokenizing must come first, because it sets n, i and both token lists that every clause step
     * reads.
     */
    public QInfo parse() {
        parseTokens();
        ret = new QInfo();

        oql();
        return ret;
    }

    private void oql() {
        select();
        top();
        distinct();
        selectField();
        fromEntity();
        whereFilters();
        groupBysAndHaving();
        orderBys();
    }

    /**
     * Anything before the first SELECT followed by a space is skipped.
     */
    private void select() {
        String select = nextTo("SELECT ");
        if (select == null) {
            throw new QParseException("SELECT not found: " + oql);
        }
    }
    
    /**
     * The token right after TOP and its space must be all digits. For SELECT TOP 10 id FROM t, top
     * becomes 10 and the cursor stops on the space before id. When TOP is absent, nextTo has
     * already restored the cursor.
     */
    private void top() {
        String top = nextTo("TOP ");
        if (top == null || eof()) {
            return;
        }
        String t = tokens.get(i++);
        if (t.matches("\\d+")) {
            ret.setTop(Integer.parseInt(t));
        } else {
            throw new QParseException("TOP N not found: " + oql);
        }
    }

    /**
     * p lets a DISTINCT that does not open the field list be given back. A blank prefix is
     * accepted because after TOP n the cursor sits on a space: for SELECT TOP 10 DISTINCT id, the
     * prefix is one space and distinct is set.
     */
    private void distinct() {
        int p = i;
        String distinct = nextTo("DISTINCT ");

        if (distinct != null) {
            if (distinct.trim().length() > 0
                || (!eof() && ",".equals(tokens.get(i)))) {
                // 避免 SELECT distinct,sum(x) FROM t
                // 避免 SELECT sum(distinct x) FROM t
                i = p;
                return;
            }
            ret.setDistinct(true);
        }
    }

    /**
     * Everything from the cursor to FROM becomes the field list, spaces included: SELECT id, name
     * FROM t stores "id, name ". SELECT FROM t stores an empty string, not null.
     */
    private void selectField() {
        String selectFields = nextTo("FROM ");
        if (selectFields != null) {
            ret.setSelectFields(selectFields);
            return;
        }
        throw new QParseException("FROM not found: " + oql);
    }

    /**
     * The entity is exactly the one token after FROM and its space. A dotted name such as a.b
     * stays whole because the tokenizer keeps dots inside words.
     */
    private void fromEntity() {
        if (!eof()) {
            ret.setEntityName(tokens.get(i++));
        } else {
            throw new QParseException("EntityName not found: " + oql);
        }
    }

    private void whereFilters() {
        // Any text between the entity token and WHERE is dropped.
        String where = nextTo("WHERE ");
        if (where != null) {
            // 优先GroupBys, 再OrderBys, 都没有才取到最后
            int p = i;
            String filters = nextTo("GROUP BY ");
            if (filters == null) {
                filters = nextTo("ORDER BY ");
                if (filters == null) {
                    filters = nextToEnd();
                } else {
                    p = i - 4; // i - "ORDER BY ".len　还原
                }
            } else {
                // After whitespace collapsing, GROUP BY and ORDER BY are each four tokens (word,
                // space, BY, space). Stepping back four puts the cursor on the keyword so the next
                // step finds it again.
                p = i - 4; // i - "GROUP BY ".len　还原
            }
            if (filters != null) {
                // When the condition ran to the end, p is still just after WHERE. The later GROUP
                // BY and ORDER BY searches from there find nothing, since both were already ruled
                // out.
                i = p;
                ret.setFilters(filters);
            }
        }
    }

    /**
     * For GROUP BY a HAVING count(a)>1 ORDER BY a, the group text is "a ", the having text is
     * "count(a)>1 ", and the cursor ends on ORDER for orderBys.
     */
    private void groupBysAndHaving() {

        if (nextTo("GROUP BY ") != null) {
            // 优先Having, 再OrderBys, 都没有才取到最后
            String groupBys = nextTo("HAVING ");
            // p is taken after the HAVING search, which on failure has already put the cursor back
            // just past GROUP BY.
            int p = i;
            if (groupBys == null) {
                groupBys = nextTo("ORDER BY ");
                if (groupBys == null) {
                    groupBys = nextToEnd();
                } else {
                    p = i - 4; // i - "ORDER BY ".len　还原
                }
            } else {
                String having = nextTo("ORDER BY ");
                if (having == null) {
                    having = nextToEnd();
                } else {
                    p = i - 4; // i - "ORDER BY ".len　还原
                }
                if (having != null) {
                    ret.setHaving(having);
                }
            }
            if (groupBys != null) {
                ret.setGroupBys(groupBys);
            }
            i = p;
        }
    }

    private void orderBys() {
        if (nextTo("ORDER BY ") != null) {
            // Everything after ORDER BY, in original case, becomes the sort text.
            ret.setOrderBys(nextToEnd());
        }
    }

    // 知道在i之后有upperCaseString, 返回该之前的部分, 包括引号
    private String nextTo(String upperCaseString) {
        nextTo.setLength(0);
        upNextTo.setLength(0);
        int len = upperCaseString.length();
        int p = i;
        while (!eof()) {
            nextTo.append(tokens.get(i));
            upNextTo.append(upTokens.get(i));
            ++i;
            int pos = upNextTo.length() - len;
            // lastIndexOf from pos returning pos means the buffer ends with the keyword.
            // atTokenStart then rejects a hit that begins inside a token, such as a field named
            // nowhere followed by a space when looking for WHERE.
            if (pos >= 0 && upNextTo.lastIndexOf(upperCaseString, pos) == pos && atTokenStart(pos)) {
                nextTo.setLength(nextTo.length() - len); // 去处upperCaseString
                return nextTo.toString();
            }
        }
        i = p;
        return null;
    }

    // pos在upNextTo中是否恰好是某个已追加token的起点
    private boolean atTokenStart(int pos) {
        // Walks back from the buffer end over the lengths of the latest upper-case tokens until it
        // reaches or passes pos. For NOWHERE plus a space, the length is 8, pos is 2 and the walk
        // stops at 0, so the hit is rejected.
        int k = i;
        int start = upNextTo.length();
        while (start > pos) {
            start -= upTokens.get(--k).length();
        }
        return start == pos;
    }

    /**
     * Leaves the cursor at the end; if already there, it returns an empty string, never null.
     */
    private String nextToEnd() {
        nextTo.setLength(0);
        while (!eof()) {
            nextTo.append(tokens.get(i++));
        }
        return nextTo.toString();
    }

    private boolean eof() {
        return i >= n;
    }

    /**
     * Words are runs of letters, digits, underscores and dots, and each space is its own token. A
     * single quote that is neither the first character nor preceded by a backslash opens a quoted
     * run. That run, with any word characters just before it and spaces included, becomes one
     * token ending at the next quote.
     */
    private void parseTokens() {
        tokens = new ArrayList<String>();
        StringBuilder ts = new StringBuilder(32);
        boolean inQuote = false;
        int i = 0;
        n = chs.length;
        while (i < n) {
            char ch = chs[i++];
            if (inQuote) {
                ts.append(ch);
                if (ch == '\'') {
                    inQuote = !inQuote;
                    if (!inQuote) {
                        createToken(ts);
                    }
                }
            } else {
            	
				// A space ends the current word and is kept as a separate token, so keywords
				// followed by a space can be matched.
				if (ch == ' ') {
					createToken(ts);
					ts.append(ch);
					createToken(ts);
				} else if (ch == '\'') {
					ts.append(ch);
					// i has already moved past the quote, so chs[i - 2] is the character before
					// it.
					if (i > 1 && chs[i - 2] != '\\') {
						inQuote = !inQuote;
					}
				}

				else if (ch == '_' || ch == '.' || Character.isLetter(ch) || Character.isDigit(ch)) { // a-zA-Z0-9
					ts.append(ch);
				} else {
					// Any other character, such as a comma, parenthesis, operator or line break,
					// ends the current word and becomes a one-character token.
					boolean b = true;
					if ((Character.isDigit(ch) || ch == '.') && i > 1 && Character.isDigit(chs[i - 2])) { // 小数
						b = false;
					}
					if (b) {
						createToken(ts);
					}
					ts.append(ch);
					if (!(Character.isLetter(ch) || Character.isDigit(ch) || ch == '.')) {
						createToken(ts);
					}
				}

            }
        }
        // Flushes the last word, which no separator ended.
        createToken(ts);
        
        // trim space and to uppercase
        List<String> trimList = new ArrayList<>(n);
        upTokens = new ArrayList<>(n);
        // A single space, or a token starting with a line break, carriage return or tab, counts as
        // whitespace, and each run of it becomes one space. GROUP\n  BY thus turns into GROUP,
        // space, BY, which the four-token rewinds depend on.
        boolean preIsSpace = false;
        for (String t : tokens) {
        	if ((t.length() == 1 && t.charAt(0) == ' ') // 空格
        			|| t.charAt(0) == '\n' // 回车
        			|| t.charAt(0) == '\r'
        			|| t.charAt(0) == '\t'
        	) {
        		if (preIsSpace) {
        			continue;
        		}
        		t = " "; // 变成单个空格
        		preIsSpace = true;
        	} else {
        		preIsSpace = false;
        	}
        	trimList.add(t);
        	upTokens.add(t.toUpperCase());
		}
        tokens = trimList;
        
        // Resets the shared cursor; the loop above used a local i that shadows it.
        this.i = 0;
        n = tokens.size();
    }

    /**
     * Stores only non-empty text, so back-to-back separators add no empty tokens and the
     * whitespace pass can read charAt(0) on every token.
     */
    private void createToken(StringBuilder ts) {
        if (ts.length() > 0) {
            tokens.add(ts.toString());
            ts.setLength(0);
        }
    }
}
