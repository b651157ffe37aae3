// Stand-in for the platform's privacy-centre query service, over the tables named in PrivacyDataCenterManager.
package kd.bos.db.privacy;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.DBIdQueryModel;
import kd.bos.db.privacy.model.DBPrivacyDataModel;

public class PrivacyQueryService {
	public boolean isEncryptField(DBPrivacyDataModel model, int type) {
		return DB.query(PrivacyDataCenterManager.ROUTE,
				"SELECT 1 FROM t_privacy_field WHERE lower(ftablename) = lower(?) AND lower(ffieldname) = lower(?)",
				new Object[] { model.getTableName(), model.getFiledName() }, rs -> rs.next());
	}

	public List<DBPrivacyDataModel> isEncryptField(List<DBPrivacyDataModel> models, int type) {
		List<DBPrivacyDataModel> ret = new ArrayList<>();
		for (DBPrivacyDataModel m : models) {
			if (isEncryptField(m, type)) {
				ret.add(m);
			}
		}
		return ret;
	}

	public String toHash(String value) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The ids of the rows whose column value has the model's hash; numeric ids come back as Long. */
	public List<Object> hashQuery(DBRoute dbRoute, List<DBPrivacyDataModel> models) {
		List<Object> ids = new ArrayList<>();
		for (DBPrivacyDataModel m : models) {
			String sql = "SELECT fid FROM t_privacy_data WHERE lower(ftablename) = lower(?) AND lower(ffieldname) = lower(?) AND fhash = ?";
			Object[] params = { m.getTableName(), m.getFiledName(), m.getHashValue() };
			if (m.getLocaleId() != null) {
				sql += " AND flocaleid = ?";
				params = new Object[] { params[0], params[1], params[2], m.getLocaleId() };
			}
			DB.query(PrivacyDataCenterManager.ROUTE, sql, params, rs -> {
				while (rs.next()) {
					String id = rs.getString(1);
					ids.add(id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id);
				}
				return null;
			});
		}
		return ids;
	}

	/** id -&gt; column -&gt; value for the model's rows; multi-language columns in the model's locale. */
	public Map<String, Map<String, Object>> idQuery(DBRoute dbRoute, DBIdQueryModel model) {
		Map<String, Map<String, Object>> ret = new HashMap<>();
		read(model, model.getFields(), null, ret);
		read(model, model.getMultiField(), model.getLocaleId(), ret);
		return ret;
	}

	public Map<String, Map<String, Map<String, Object>>> idQuery(DBRoute dbRoute, List<DBIdQueryModel> models) {
		Map<String, Map<String, Map<String, Object>>> ret = new HashMap<>();
		for (DBIdQueryModel m : models) {
			ret.put(m.getTableName(), idQuery(dbRoute, m));
		}
		return ret;
	}

	private void read(DBIdQueryModel model, Set<String> fields, String localeId, Map<String, Map<String, Object>> ret) {
		if (fields == null || fields.isEmpty() || model.getIds() == null || model.getIds().isEmpty()) {
			return;
		}
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT fid, ffieldname, fvalue FROM t_privacy_data WHERE lower(ftablename) = lower(?)");
		params.add(model.getTableName());
		sql.append(" AND fid IN (").append(String.join(",", java.util.Collections.nCopies(model.getIds().size(), "?"))).append(')');
		model.getIds().forEach(id -> params.add(String.valueOf(id)));
		sql.append(" AND lower(ffieldname) IN (").append(String.join(",", java.util.Collections.nCopies(fields.size(), "lower(?)"))).append(')');
		params.addAll(fields);
		if (localeId != null) {
			sql.append(" AND flocaleid = ?");
			params.add(localeId);
		}
		Map<String, String> names = new HashMap<>();
		fields.forEach(f -> names.put(f.toLowerCase(), f));
		DB.query(PrivacyDataCenterManager.ROUTE, sql.toString(), params.toArray(), rs -> {
			while (rs.next()) {
				String field = names.get(rs.getString(2).toLowerCase());
				ret.computeIfAbsent(rs.getString(1), k -> new HashMap<>()).put(field, rs.getString(3));
			}
			return null;
		});
	}
}
