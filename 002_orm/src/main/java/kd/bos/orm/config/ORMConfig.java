/*
 * Declares ORM tuning switches as typed items, each pairing a configuration key with a default
 * value and a description. Callers read the live value through the item's typed getter, which asks
 * ConfigurationUtil for the key and falls back to the default. Each getter casts the stored
 * default to its own type, so the getter used must match the item's type parameter.
 */
package kd.bos.orm.config;

import kd.bos.util.ConfigurationUtil;

/**
 * ORM运行配置<br>
 */
public class ORMConfig {

	public static final ORMConfigItem<Boolean> FUZZY_QUERY_SUPPORT_SPECIAL_CHAR = 
					new ORMConfigItem<>("orm.opt.support.special.char", Boolean.FALSE, "ORM fuzzy query support special character. E.g. _ \\");

	// ORM聚合查询是否只用dataset模式
	public static final ORMConfigItem<Boolean> AGGREGATE_ONLY_USE_DATASET = new ORMConfigItem<>("orm.aggregate.only.use.dataset", Boolean.FALSE, "ORM aggregate query only use dataSet mode");

	public static final ORMConfigItem<Boolean> PRIVACY_ENABLE = new ORMConfigItem<>("orm.opt.privacy.enable", true, "enc or dec from privacy center \\");

	/**
	 * Holds an Integer default, so it is read with getInt; getLong would fail its cast to Long.
	 */
	public static final ORMConfigItem<Integer> INNER_JOIN_IN_SIZE = new ORMConfigItem<>("orm.opt.innerjoin.in.size", 500, "inner join in size \\");

	public static final ORMConfigItem<Boolean> CROSSDBOR_CROSSSCHEMA = new ORMConfigItem<>("orm.opt.crossdbor.crossschema", true, "crossdbor  crossschema\\");

	// DISTINCT转换为GROUP BY
	public static final ORMConfigItem<Boolean> DISTINCT_CONVERT_TO_GROUP_BY = new ORMConfigItem<>("orm.opt.distinct.convert.to.groupby", false, "convert DISTINCT to GROUP BY \\");

	public static final ORMConfigItem<Boolean> ENALBE_CROSSDB_OR = new ORMConfigItem<>("orm.enable.crossdbor", true, "crossdbor  crossschema\\");

	public static final ORMConfigItem<Boolean> LOG_RECORD = new ORMConfigItem<>("orm.enable.log.record", false, "crossdbor  crossschema\\");

	public static final ORMConfigItem<String> ESCAPE_CHARS = new ORMConfigItem<>("orm.escape.chars", "","ORM support escape chars");

	/**
	 * 配置项<br>
	 *
	 * @param <T>
	 *            泛型
	 */
	public static class ORMConfigItem<T> {
		/**
		 * Configuration key that the getters look up; getKey exposes it.
		 */
		private final String key;
		private final T defaultValue;
		private final String description;

		public ORMConfigItem(String key, T defaultValue, String description) {
			this.key = key;
			this.defaultValue = defaultValue;
			this.description = description;
		}

		/**
		 * Casting the default to Integer throws ClassCastException if the item holds another type,
		 * for example when getInt is called on a Boolean item such as PRIVACY_ENABLE.
		 */
		public int getInt() {
			return ConfigurationUtil.getInteger(this.key, (Integer) this.defaultValue);
		}

		/**
		 * The default must be a Long for the cast to succeed; an Integer default such as 500 does
		 * not convert.
		 */
		public long getLong() {
			return ConfigurationUtil.getLong(this.key, (Long) this.defaultValue);
		}

		/**
		 * Used for String items such as ESCAPE_CHARS; the configured value replaces the default
		 * whenever the key is set.
		 */
		public String getString() {
			return ConfigurationUtil.getString(this.key, (String) this.defaultValue);
		}

		/**
		 * Used for every Boolean item here, including FUZZY_QUERY_SUPPORT_SPECIAL_CHAR and
		 * LOG_RECORD.
		 */
		public boolean getBoolean() {
			return ConfigurationUtil.getBoolean(this.key, (Boolean) this.defaultValue);
		}

		@Override
		public String toString() {
			// Prints the key, the default and the description, not the value currently configured.
			return String.format("[%s=%s,%s]", this.key, this.defaultValue, this.description);
		}

		public String getKey() {
			return this.key;
		}
	}

}
