/*
 * Pairs an SQL fragment with its positional parameter array, which it keeps by reference. When a
 * SQLReBuilder is set, getSql rebuilds the text on every call from the stored fragment and the
 * current QContext, which may still be null; otherwise the fragment comes back unchanged. toString
 * shows that final SQL, a line break, then the parameters.
 */
package kd.bos.orm.query;

import java.util.Arrays;

public class QParameter {
    
    private String sql;
    
    private Object[] parameters;

    private SQLReBuilder sqlReBuilder = null;
    private QContext ctx = null;
    
    private QFilter matchTransferQFilter = null;

    public QParameter(String partSql, Object... parameters) {
        this.sql = partSql;
        this.parameters = parameters;
    }

    public void setSQLBuilder(SQLReBuilder sqlReBuilder){
        this.sqlReBuilder = sqlReBuilder;
    }

    public void setQContext(QContext ctx){
        this.ctx = ctx;
    }

    public QFilter getMatchTransferQFilter() {
        return matchTransferQFilter;
    }

    public void setMatchTransferQFilter(QFilter matchTransferQFilter) {
        this.matchTransferQFilter = matchTransferQFilter;
    }

    public String getSql() {
        if(sqlReBuilder!=null)
            return sqlReBuilder.build(this.sql, this.ctx);
        return sql;
    }

    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
    	return getSql()+"\r\n:"+(parameters==null?"[]":Arrays.asList(parameters));
    }

    public interface SQLReBuilder{
        String build(String sql, QContext ctx);
    }


}
