/*
 * Rewrites full-text filters, those using ftlike or match or carrying a containment hint, into the
 * filter produced by QMatches. The original QFilter instance is masked and then given the new
 * property, operator and value, so existing references see the rewrite. Nested filters from the
 * produced filter are joined onto it with their and/or kept.
 */
package kd.bos.orm.query.multi;

import java.util.List;
import java.util.function.Function;

import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.fulltext.QMatches;

public class QFilterFtlikeTransFunction implements Function<QFilter, QFilter> {

    private String rootObjName;
    private QContext ctx;

    public QFilterFtlikeTransFunction(String rootObjName, QContext ctx) {
        this.ctx = ctx;
        this.rootObjName = rootObjName;
    }

    @Override
    public QFilter apply(QFilter filter) {
        String cp = filter.getCP();
        // Only filters that use these operators or carry a hint accepted by ORMUtil.isContains are
        // rewritten; all others are returned as is.
        if (!("ftlike".equals(cp) || "match".equals(cp) || ORMUtil.isContains(filter.getQFilterHint()))) {
            return filter;
        }
        QParameter qParameter = QMatches.toQParameter(ctx, rootObjName, new Object(), filter);
        QFilter newQFilter = qParameter.getMatchTransferQFilter();
        filter.maskCurrent();
        // For fuzzy hints the original value and the hint are copied. Otherwise the converted
        // value is copied and the original hint is left as it was.
        if (ORMUtil.isFuzzyQuery(newQFilter.getQFilterHint())) {
            filter.__setProperty(newQFilter.getProperty());
            filter.__setCP(newQFilter.getCP());
            filter.__setValue(newQFilter.getOriginValue());
            filter.setQFilterHint(newQFilter.getQFilterHint());
        } else {
            filter.__setProperty(newQFilter.getProperty());
            filter.__setCP(newQFilter.getCP());
            filter.__setValue(newQFilter.getValue());
        }
        // Appends each nested filter with the same connective it had on the produced filter,
        // preserving their order.
        List<QFilter.QFilterNest> nests = newQFilter.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            if (nest.isAnd()) {
                filter.and(nest.getFilter());
            } else {
                filter.or(nest.getFilter());
            }
        }
        return filter;
    }
}
