package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.xdb.hint.ShardingHintContext;

class SqlTask implements IDatabaseTask {
    private DBRoute dbRoute;
    private List<SqlParameter> parameters = new ArrayList<>();
    private StringBuilder sqlBuilder = new StringBuilder(512);
    /**
     * The sort key OrmDBTasks uses; lower levels execute earlier.
     */
    private int level;
    protected ShardingHintContext ctx;
    
    public final List<SqlParameter> getParameters() {
        return parameters;
    }

    public SqlTask(DBRoute dbRoute, int level) {
        this.dbRoute = dbRoute;
        this.level = level;
    }

    /**
     * 获取数据库路由
     * 
     * @return 数据库路由
     */
    public DBRoute getDBRoute() {
        return dbRoute;
    }

    /**
     * 获取执行的SQL语句
     * 
     * @return SQL语句
     */
    public final String getSQL() {
        return sqlBuilder.toString();
    }

    /**
     * 获取语句生成器
     * 
     * @return 语句生成器
     */
    public StringBuilder getSqlBuilder() {
        return sqlBuilder;
    }

    /**
     * Parameters are bound in the order they are added, which must match the order of the
     * placeholders in the SQL.
     */
    public void addParamter(String name, int dbType, Object value) {
        parameters.add(new SqlParameter(name, dbType, value));
    }

    @Override
    public int execute() {
        if (ctx != null) {
            // The hint is set just before the update, and the finally block closes it on both
            // success and failure.
            ctx.set();
            try {
                return DB.update(dbRoute, "/*ORM*/ " + getSQL(), parameters.toArray(new SqlParameter[parameters.size()]));
            } finally {
                ctx.close();
            }
        }
        return DB.update(dbRoute, "/*ORM*/ " + getSQL(), parameters.toArray(new SqlParameter[parameters.size()]));
    }

    @Override
    public int getLevel() {
        return this.level;
    }

	/**
	 * 设置分库优化hint
	 * @param ctx 分库hint上下文
	 */
	public void setShardingHintContext(ShardingHintContext ctx) {
		this.ctx = ctx;
	}
}
