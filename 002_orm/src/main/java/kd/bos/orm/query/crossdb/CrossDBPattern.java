/*
 * Compiles a table-name pattern such as "{user}.{table}" into literal text and named variables,
 * then fills those variables with a user, database and table to produce a qualified table name.
 * Compiling happens once per pattern in the constructor; each generation binds fresh values into
 * the same variable objects before appending the segments.
 */
package kd.bos.orm.query.crossdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CrossDBPattern {
    private static final String var_user = "user";
    private static final String var_database = "database";
    private static final String var_table = "table";

    static final String db_table = "{database}.{table}";
    static final String user_table = "{user}.{table}";

    /**
     * A named placeholder; toString returns the value bound by the latest setSupplier, so
     * appending it writes that value.
     */
    private static class Var {
        private String name;
        private String value;

        private Var(String name) {
            this.name = name;
        }

        private void setSupplier(Map<String, String> map) {
            this.value = map.get(name);
            if (this.value == null) {
                throw new IllegalArgumentException("Cross db pattern variable not supplied: " + name + "@" + map);
            }
        }

        @Override
        public String toString() {
            return value;
        }

    }

    private final List<Object> compiledSegs;

    /**
     * Starting builder capacity, raised to the longest name produced so far.
     */
    private int bufLength = 32;

    CrossDBPattern(String pattern) {
        compiledSegs = compilePattern(pattern);
    }

    /**
     * Example: "{database}.{table}" gives [Var database, ".", Var table]. Text before a "{" is
     * flushed as a literal, a "}" outside a variable stays text, blank braces add nothing, and the
     * text after an unclosed "{" ends as a trailing literal.
     */
    private List<Object> compilePattern(String pattern) {
        char[] chs = pattern.toCharArray();
        List<Object> list = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        boolean inVar = false;
        for (char ch : chs) {
            if (ch == '{') {
                if (buf.length() > 0) {
                    list.add(buf.toString());
                    buf.setLength(0);
                }

                inVar = true;
            } else if (ch == '}') {
                if (inVar) {
                    String var = buf.toString().trim();
                    if (var.length() > 0) {
                        list.add(new Var(var));
                    }

                    buf.setLength(0);
                    inVar = false;
                } else {
                    buf.append(ch);
                }

            } else {
                buf.append(ch);
            }
        }

        if (buf.length() > 0 ) {
            list.add(buf.toString());
        }

        return list;
    }

    // the compiled variable segments hold per-call values, so calls must not overlap
    synchronized String genCrossDBTable(String user, String database, String table) {

        Map<String, String> varSupplierMap = new HashMap<>();
        varSupplierMap.put("user", user);
        varSupplierMap.put("database", database);
        varSupplierMap.put("table", table);

        StringBuilder s = new StringBuilder(bufLength);

        for (Object seg : compiledSegs) {
            if (seg instanceof Var) {
                ((Var) seg).setSupplier(varSupplierMap);
            }
            s.append(seg);
        }
        // Only grows, so later calls start with room for the longest result seen.
        if (bufLength < s.length()) {
            bufLength = s.length();
        }

        return s.toString();
    }

}
