/*
 * Rewrites join-SQL filters, whose value is an operator plus a raw sub-select, so that the entity
 * name written inside that SQL becomes the alias the query gives that entity. apply installs a
 * self-defined QParameter whose SQL builder runs later, when the query context exists, and that
 * builder passes the generated SQL through replaceEntityNameAsAlias. Other filters pass through
 * untouched, and the same filter object is returned in both cases.
 */
package kd.bos.orm.query.multi;

import java.util.function.Function;

import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;

/**
 * 转换@in 定制条件，将（原）实体名别名化
 * 特殊场景：QFilter fromsql_filter = QFilter.apply("depts",new Object[]{"in","@@select fentryid from tt0124_t_bas_depemp"});
 * 将其中的原实体名 depts 修改为实体别名
 *
 */
public class QFilterJoinSQLTransFunction implements Function<QFilter, QFilter> {

    @Override
    public QFilter apply(QFilter filter) {
        if (filter.isJoinSQLFilter()) {
            // The value is cast to Object[], so a join-SQL filter must carry an array value such
            // as {"in", "@@select ..."}.
            QParameter qp = new QParameter(filter.getProperty(), (Object[]) filter.getValue());
            // The rewrite is deferred into the builder because the alias lookup needs the
            // QContext, which is only handed over when the SQL is generated.
            qp.setSQLBuilder((sql, ctx) -> {
                String joinEntity = filter.getJoinEntityPath();
                // A path written without the root ("B" for "A.B") names the root's child, as the
                // query builder keys it.
                String full = ORMUtil.getRootObjName(ctx.getMainEntityItem().getFullObjectName()) + '.' + joinEntity;
                // If the root-prefixed path is not a known entity item, the path as written is
                // used for the alias lookup.
                String joinEntityAlias = ctx.getSimpleEntityAlias(ctx.getEntityItem(full) != null ? full : joinEntity);
                // The name is lower-cased here, but the matching below compares both cases, so
                // DEPTS. and depts. are both replaced.
                return replaceEntityNameAsAlias(sql, joinEntity.toLowerCase(), joinEntityAlias);
            });
            filter.__setSelfDefinedQParameter(qp);
        }
        return filter;
    }

    /**
     * 将 sql 语句中实体名替换成它的别名（单引号内的内容不替换，且实体名须位于单词开头）
     */
    private String replaceEntityNameAsAlias(String sql, String entityName, String alias) {
        // Only the name followed by a dot is matched, so a bare column called depts is left alone,
        // and the alias gets the same trailing dot.
        entityName = entityName + ".";
        alias = alias + ".";
        final int entityNameLen = entityName.length();
        char[] lowerEntityName = entityName.toLowerCase().toCharArray();
        char[] upperEntityName = entityName.toUpperCase().toCharArray();
        StringBuilder ret = new StringBuilder(sql.length());
        StringBuilder segName = new StringBuilder(entityNameLen);
        // inQuote tracks single-quoted literals; segI counts the characters of entityName matched
        // so far, and segName keeps them as written so a failed partial match can be emitted
        // unchanged.
        boolean inQuote = false;
        int segI = 0;
        char[] chs = sql.toCharArray();
        boolean preIsLetterOrDigit = false;
        for (int i = 0, n = chs.length; i < n; i++) {
            char ch = chs[i];
            if (ch == '\'') { // 是单引号就切换是否进入单引号内的状态
                if (segI != 0) {
                    // 当前处于分段匹配中途，先把已匹配的部分原样输出
                    segI = 0;
                    ret.append(segName);
                    segName.setLength(0);
                }
                inQuote = !inQuote;
                ret.append(ch);
                preIsLetterOrDigit = false;
            } else if (inQuote || (segI == 0 && preIsLetterOrDigit)) {
                // 引号内，或前一字符为字母数字（不是单词开头）时原样输出
                ret.append(ch);
                preIsLetterOrDigit = Character.isLetterOrDigit(ch);
            } else {
                // Example with entity depts and alias t1: "where depts.fid=1 and
                // mydepts.x='depts.y'" becomes "where t1.fid=1 and mydepts.x='depts.y'", since the
                // d of mydepts follows a letter and the quoted text is copied as is.
                if (ch == lowerEntityName[segI] || ch == upperEntityName[segI]) {
                    // 连续的字符相等
                    segName.append(ch);
                    segI++;
                    if (segI == entityNameLen) {
                        // 说明实体名已被扫描出来了
                        ret.append(alias);
                        segName.setLength(0);
                        segI = 0;
                    }
                } else {
                    // On a mismatch the partial match is written back first, then the current
                    // character, which is not compared again.
                    if (segI != 0) {
                        ret.append(segName);
                        segName.setLength(0);
                        segI = 0;
                    }
                    ret.append(ch);
                }
                preIsLetterOrDigit = Character.isLetterOrDigit(ch);
            }
        }
        // A match still in progress when the SQL ends is written back unchanged.
        if (segName.length() > 0) {
            ret.append(segName);
        }

        return ret.toString();
    }

}
