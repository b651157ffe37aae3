// Stand-in for the platform's SQL expression parser (kd.bos.algo.sql): a recursive-descent parser of SQL expressions
// and comma lists of them (with aliases), keywords in any case. NOT LIKE and NOT IN come out as Not over Like and In.
package kd.bos.algo.sql.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.Parser;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.And;
import kd.bos.algo.sql.tree.Arithmetic;
import kd.bos.algo.sql.tree.CaseWhenClause;
import kd.bos.algo.sql.tree.CaseWhenSearch;
import kd.bos.algo.sql.tree.CaseWhenSimple;
import kd.bos.algo.sql.tree.Cast;
import kd.bos.algo.sql.tree.Concat;
import kd.bos.algo.sql.tree.Equal;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.ExprList;
import kd.bos.algo.sql.tree.GT;
import kd.bos.algo.sql.tree.GTE;
import kd.bos.algo.sql.tree.In;
import kd.bos.algo.sql.tree.IsNotNull;
import kd.bos.algo.sql.tree.IsNull;
import kd.bos.algo.sql.tree.LT;
import kd.bos.algo.sql.tree.LTE;
import kd.bos.algo.sql.tree.Like;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.Not;
import kd.bos.algo.sql.tree.NotEqual;
import kd.bos.algo.sql.tree.Or;
import kd.bos.algo.sql.tree.Parameter;
import kd.bos.algo.sql.tree.StringAdd;
import kd.bos.algo.sql.tree.UnaryMinus;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.algo.sql.tree.UnresolvedStar;

/**
 * Lexes the whole text into word, quoted-name, string, number and symbol tokens, then parses them
 * top-down with one method per precedence level: OR, AND, NOT, comparisons with LIKE, IN and IS
 * NULL, additive and ||, multiplicative, unary minus, and primary terms. The tokens, the position
 * and the text sit in fields that parseExpr resets, so one instance parses one text at a time. A
 * quoted name, or a word outside RESERVED, that follows an expression becomes its alias even
 * without AS. A minus before a number literal folds into a negative literal. Whole numbers become
 * Integer, then Long, then BigDecimal as they grow, and any number with a point is BigDecimal.
 * Errors are ParseError with the line and column of the offending token.
 */
public class SqlParser implements Parser {

	/** Words that are never a name or an alias. */
	private static final Set<String> RESERVED = Set.of("AND", "OR", "NOT", "LIKE", "IN", "IS", "NULL", "AS", "CASE", "WHEN",
			"THEN", "ELSE", "END", "DISTINCT");

	private static final int WORD = 0, QUOTED = 1, STRING = 2, NUMBER = 3, SYMBOL = 4, EOF = 5;

	private record Tok(int kind, String text, int pos) {
	}

	private String sql;
	private List<Tok> toks;
	private int p;

	@Override
	public Expr parseExpr(String sql) {
		this.sql = sql;
		this.toks = lex(sql);
		this.p = 0;
		List<Expr> items = new ArrayList<>();
		do {
			items.add(item());
		} while (accept(","));
		if (peek().kind != EOF) {
			throw error("extraneous input '" + peek().text + "'");
		}
		return items.size() == 1 ? items.get(0) : new ExprList(items);
	}

	// ---- tokens

	private List<Tok> lex(String s) {
		List<Tok> list = new ArrayList<>();
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			int st = i;
			if (Character.isWhitespace(c)) {
				i++;
			} else if (isWordChar(c)) {
				while (i < n && isWordChar(s.charAt(i))) {
					i++;
				}
				String w = s.substring(st, i);
				if (w.chars().allMatch(Character::isDigit)) {
					if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1))) {
						for (i++; i < n && Character.isDigit(s.charAt(i)); i++) {
						}
					}
					list.add(new Tok(NUMBER, s.substring(st, i), st));
				} else {
					list.add(new Tok(WORD, w, st));
				}
			} else if (c == '\'' || c == '"' || c == '`') {
				StringBuilder sb = new StringBuilder();
				for (i++;; i++) {
					if (i >= n) {
						throw error(st, "unterminated quote");
					}
					if (s.charAt(i) == c) {
						if (i + 1 < n && s.charAt(i + 1) == c) {
							i++;
						} else {
							break;
						}
					}
					sb.append(s.charAt(i));
				}
				i++;
				list.add(new Tok(c == '\'' ? STRING : QUOTED, sb.toString(), st));
			} else {
				String two = i + 1 < n ? s.substring(i, i + 2) : "";
				if (Set.of(">=", "<=", "<>", "!=", "||").contains(two)) {
					i += 2;
				} else if ("=<>+-*/%(),.?".indexOf(c) >= 0) {
					i++;
				} else {
					throw error(st, "token recognition error at: '" + c + "'");
				}
				list.add(new Tok(SYMBOL, s.substring(st, i), st));
			}
		}
		list.add(new Tok(EOF, "<EOF>", n));
		return list;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	private Tok peek() {
		return toks.get(p);
	}

	private Tok next() {
		Tok t = toks.get(p);
		if (t.kind != EOF) {
			p++;
		}
		return t;
	}

	private boolean isSym(String s) {
		return peek().kind == SYMBOL && peek().text.equals(s);
	}

	private boolean accept(String s) {
		if (isSym(s)) {
			p++;
			return true;
		}
		return false;
	}

	private void expect(String s) {
		if (!accept(s)) {
			throw error("expecting '" + s + "' at '" + peek().text + "'");
		}
	}

	private boolean isKw(int ahead, String k) {
		Tok t = toks.get(Math.min(p + ahead, toks.size() - 1));
		return t.kind == WORD && t.text.equalsIgnoreCase(k);
	}

	private boolean acceptKw(String k) {
		if (isKw(0, k)) {
			p++;
			return true;
		}
		return false;
	}

	private void expectKw(String k) {
		if (!acceptKw(k)) {
			throw error("expecting " + k + " at '" + peek().text + "'");
		}
	}

	private String name() {
		Tok t = next();
		if (t.kind != WORD && t.kind != QUOTED) {
			throw error("expecting a name at '" + t.text + "'");
		}
		return t.text;
	}

	private ParseError error(String msg) {
		return error(peek().pos, msg);
	}

	private ParseError error(int pos, String msg) {
		int nl = sql.lastIndexOf('\n', pos - 1);
		int line = (int) sql.substring(0, pos).chars().filter(ch -> ch == '\n').count() + 1;
		return new ParseError(line, pos - nl - 1, msg);
	}

	// ---- grammar, lowest precedence first

	/** expr [[AS] alias]; an alias is a name, a quoted name, ASC or DESC. */
	private Expr item() {
		Expr e = expr();
		if (acceptKw("AS")) {
			return new Alias(e, name());
		}
		Tok t = peek();
		if (t.kind == QUOTED || t.kind == WORD && !RESERVED.contains(t.text.toUpperCase(Locale.ENGLISH))) {
			return new Alias(e, name());
		}
		return e;
	}

	private Expr expr() {
		List<Expr> l = new ArrayList<>(List.of(and()));
		while (acceptKw("OR")) {
			l.add(and());
		}
		return l.size() == 1 ? l.get(0) : new Or(l);
	}

	private Expr and() {
		List<Expr> l = new ArrayList<>(List.of(not()));
		while (acceptKw("AND")) {
			l.add(not());
		}
		return l.size() == 1 ? l.get(0) : new And(l);
	}

	private Expr not() {
		return acceptKw("NOT") ? new Not(not()) : predicate();
	}

	private Expr predicate() {
		Expr l = additive();
		String op = peek().kind == SYMBOL ? peek().text : "";
		switch (op) {
		case "=":
			next();
			return new Equal(l, additive());
		case "<>":
		case "!=":
			next();
			return new NotEqual(l, additive());
		case ">":
			next();
			return new GT(l, additive());
		case ">=":
			next();
			return new GTE(l, additive());
		case "<":
			next();
			return new LT(l, additive());
		case "<=":
			next();
			return new LTE(l, additive());
		default:
		}
		boolean not = isKw(0, "NOT") && (isKw(1, "LIKE") || isKw(1, "IN")) && acceptKw("NOT");
		Expr e;
		if (acceptKw("LIKE")) {
			e = new Like(l, additive());
		} else if (acceptKw("IN")) {
			List<Expr> v = new ArrayList<>(List.of(l));
			expect("(");
			do {
				v.add(expr());
			} while (accept(","));
			expect(")");
			e = new In(v);
		} else if (acceptKw("IS")) {
			boolean isNot = acceptKw("NOT");
			expectKw("NULL");
			return isNot ? new IsNotNull(l) : new IsNull(l);
		} else {
			return l;
		}
		return not ? new Not(e) : e;
	}

	private Expr additive() {
		Expr e = multiplicative();
		while (true) {
			if (accept("||")) {
				e = new StringAdd(e, multiplicative());
			} else if (isSym("+") || isSym("-")) {
				e = new Arithmetic(next().text, e, multiplicative());
			} else {
				return e;
			}
		}
	}

	private Expr multiplicative() {
		Expr e = unary();
		while (isSym("*") || isSym("/") || isSym("%")) {
			e = new Arithmetic(next().text, e, unary());
		}
		return e;
	}

	private Expr unary() {
		if (accept("-")) {
			Expr e = unary();
			boolean number = e instanceof Literal && ((Literal) e).getValue() instanceof Number && !e.sql().startsWith("-");
			return number ? number("-" + e.sql()) : new UnaryMinus(e);
		}
		accept("+");
		return primary();
	}

	private Expr primary() {
		Tok t = next();
		String up = t.text.toUpperCase(Locale.ENGLISH);
		switch (t.kind) {
		case NUMBER:
			return number(t.text);
		case STRING:
			return new Literal(t.text, DataType.StringType, "'" + t.text.replace("'", "''") + "'");
		case SYMBOL:
			if (t.text.equals("?")) {
				return new Parameter();
			} else if (t.text.equals("*")) {
				return new UnresolvedStar(null);
			} else if (t.text.equals("(")) {
				Expr e = expr();
				expect(")");
				return e;
			}
			break;
		case WORD:
			if (up.equals("NULL")) {
				return new Literal(null, DataType.NullType, "NULL");
			} else if (up.equals("CASE")) {
				return caseWhen();
			} else if (RESERVED.contains(up)) {
				break;
			}
			// fall through: a name
		case QUOTED:
			List<String> parts = new ArrayList<>(List.of(t.text));
			while (accept(".")) {
				if (accept("*")) {
					return new UnresolvedStar(String.join(".", parts));
				}
				parts.add(name());
			}
			return isSym("(") ? funcall(String.join(".", parts)) : new UnresolvedAttribute(parts);
		default:
		}
		throw error(t.pos, "mismatched input '" + t.text + "'");
	}

	private Expr funcall(String name) {
		expect("(");
		if (name.equalsIgnoreCase("CAST")) {
			Expr e = expr();
			expectKw("AS");
			StringBuilder type = new StringBuilder(name());
			if (accept("(")) {
				type.append('(').append(next().text);
				while (accept(",")) {
					type.append(',').append(next().text);
				}
				expect(")");
				type.append(')');
			}
			expect(")");
			return new Cast(e, DataType.ofSqlName(type.toString()));
		}
		boolean distinct = acceptKw("DISTINCT");
		List<Expr> args = new ArrayList<>();
		if (!accept(")")) {
			do {
				args.add(expr());
			} while (accept(","));
			expect(")");
		}
		return name.equalsIgnoreCase("CONCAT") ? new Concat(args) : new UnresolvedFuncall(name, distinct, args);
	}

	/** CASE [value] WHEN .. THEN .. [WHEN ..] [ELSE ..] END */
	private Expr caseWhen() {
		List<Expr> children = new ArrayList<>();
		boolean simple = !isKw(0, "WHEN");
		if (simple) {
			children.add(expr());
		}
		do {
			expectKw("WHEN");
			Expr when = expr();
			expectKw("THEN");
			children.add(new CaseWhenClause(when, expr()));
		} while (isKw(0, "WHEN"));
		boolean hasElse = acceptKw("ELSE");
		if (hasElse) {
			children.add(expr());
		}
		expectKw("END");
		return simple ? new CaseWhenSimple(children, hasElse) : new CaseWhenSearch(children, hasElse);
	}

	private static Literal number(String text) {
		if (!text.contains(".")) {
			try {
				return new Literal(Integer.valueOf(text), DataType.IntegerType, text);
			} catch (NumberFormatException e) {
				try {
					return new Literal(Long.valueOf(text), DataType.LongType, text);
				} catch (NumberFormatException e2) {
					// too long for a long: a decimal
				}
			}
		}
		return new Literal(new BigDecimal(text), DataType.BigDecimalType, text);
	}
}
