/*
 * Supplies term translations to PromptWordCacheNew and returns an empty string whenever no term
 * text applies. A lookup first checks that the project is in the account's list of enabled term
 * projects, which is loaded once per account under a per-account lock. It then reads a
 * per-account#project LocalMemoryCache filled by one bulk query of that project's term rows. A
 * marker map per account#project records the bulk load and the keys known to be missing. A
 * thread-local barrier set during each query keeps nested lookups from querying.
 */
package kd.bos.dataentity.resource.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.bundle.Resources;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.util.DisCardUtil;
import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

public final class PromptWordItemCache {

    private static Logger logger = org.apache.log4j.Logger.getLogger(PromptWordItemCache.class);

    /**
     * Marker stored in an account#project map after that project's term rows were bulk-loaded.
     */
    private static final String PROJECT_LOADED_KEY = "__LOADED__";

    private static final ThreadLocal<Boolean> threadLoadingBarrier = ThreadLocals.create();

    private static final Map<String, LocalMemoryCache> accountProjectLocalCacheMap = new ConcurrentHashMap<>();

    private static final Map<String, Map<String, String>> accountProjectSpecialKeyMap = new ConcurrentHashMap<>();

    private static final Set<String> resourceBundleProjectList = new HashSet<>();

    /**
     * Account id to the list of enabled term project numbers, timeout 3600.
     */
    private static LocalMemoryCache accountIdTermProject = null;

    /**
     * One lock per account, guarding the load of that account's term project list.
     */
    private static final Map<String, ReentrantLock> accountIdMap;

    static {
        accountIdMap = new ConcurrentHashMap<>();
        // 初始化需要走资源文件的项目列表
        resourceBundleProjectList.add("bos-login");
        if (accountIdTermProject == null) {
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(3600);
            info.setMaxMemSize(300);
            accountIdTermProject = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18termproject",
                    "i18termproject", info);
        }
    }

    /**
     * 准备开始查询，在该方法范围内查询提示词管家时均不会触发重载流程，建议搭配try..resource进行资源管理
     * 只能关闭，不能对接返回的Queriable进行任何操作
     */
    private static Queriable readyQuery() {
        threadLoadingBarrier.set(Boolean.TRUE);
        if (ManagedThreadFeature.isManaged()) {
            return threadLoadingBarrier::remove;
        }
        ManagedThreadFeature mt = new ManagedThreadFeature(false);
        mt.start();
        return () -> {
            mt.end();
            threadLoadingBarrier.remove();
        };
    }

    /**
     *
     * 从缓存中翻译内容提示词管家翻译内容
     * <ul>
     * <li>从可重入本地内存缓存获取该项目的翻译结果，如果未加载该项目的翻译，则全量检索翻译信息到缓存中</li>
     * <li>如果是异步加载中，仅从当前缓存中尝试读取，读取不到直接兜底</li>
     * <li>如果找不到翻译或项目不是启用的术语项目，则返回空字符串</li>
     *
     *
     * @param projectNum 项目
     * @param resId      翻译的key内容
     * @param lang       语言枚举
     * @return 在提示词管家有翻译的文本
     */
    public static String getPromptWord(String srcTran, String resId, Lang lang, String projectNum,
                                       Object... args) {
        // There is no null check on the context; PromptWordCacheNew calls this only after
        // confirming one exists.
        RequestContext rc = RequestContext.get();
        String accountProjectKey = rc.getAccountId() + '#' + projectNum;

        LocalMemoryCache localCache = accountProjectLocalCacheMap.computeIfAbsent(accountProjectKey, key -> {
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(3600);
            info.setMaxItemSize(10000);
            return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18term",
                    key, info);
        });
        List<String> prjNums = (List<String>) accountIdTermProject.get(rc.getAccountId());
        ReentrantLock accountIdLock = accountIdMap.computeIfAbsent(rc.getAccountId(), key -> {
            return new ReentrantLock();
        });
        // While any thread holds the account lock, including this one re-entering, the lookup
        // returns an empty string instead of waiting; tryLock covers the race right after
        // isLocked.
        if (prjNums == null) {
            if (accountIdLock.isLocked()) {
                return "";
            } else if (accountIdLock.tryLock()) {
                try {
                    // Rechecked under the lock so only one thread queries the project list.
                    if (accountIdTermProject.get(rc.getAccountId()) == null) {
                        prjNums = PromptWordItemCache.getProjectNumber();
                        accountIdTermProject.put(rc.getAccountId(), prjNums);
                        // 重新加载该账套下的所有缓存
                        clearAccountProjectSpecialKeyMap(rc.getAccountId());
                    } else {
                        prjNums = (List<String>) accountIdTermProject.get(rc.getAccountId());
                    }
                } finally {
                    accountIdLock.unlock();
                }
            } else {
                return "";
            }
        }
        // Projects are compared trimmed, so projectNum must not be null here. An empty list, which
        // getProjectNumber returns on failure or inside a query, excludes every project until the
        // entry expires or removeProjectKey drops it.
        if (prjNums != null && !prjNums.contains(projectNum.trim())) {
            return "";
        }

        String language = lang.name();
        String resKey = resId + '#' + language;
        String trans = (String) localCache.get(resKey);
        if (trans != null) {
            return Resources.format(trans, args);
        }
        Map<String, String> specialKeyMap = accountProjectSpecialKeyMap.computeIfAbsent(accountProjectKey,
                key -> new ConcurrentHashMap<>());

        // 标识项目是否已加载过当前项目的翻译结果，如果未加载则使用本次加入资源队列中
        if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {
            // Double-checked under the map's monitor so one thread bulk-loads each
            // account#project.
            synchronized (specialKeyMap) {
                if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {
                    if (threadLoadingBarrier.get() != null) {
                        return "";
                    }

                    // 该循环下仅单线程运行该逻辑， 单次加载该项目的所有翻译文本，如果这里要清理，则会出现多次加载当前项目的逻辑，需要使用不同的锁，太麻烦
                    Map<String, String> map = loadByProject(projectNum);
                    // 将该项目的全部翻译放入本地缓存
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        localCache.put(entry.getKey(), entry.getValue());
                    }
                    specialKeyMap.put(PROJECT_LOADED_KEY, "");
                    // Read from the loaded map rather than the cache, so the result does not
                    // depend on the cache keeping the entry.
                    trans = map.get(resKey);
                    // 记录缺失的词条，避免后续重复查询
                    if (trans == null) {
                        specialKeyMap.put(resKey, "");
                        return "";
                    }
                    return Resources.format(trans, args);
                }
            }
        }
        // 已确认缺失的词条直接返回
        if (specialKeyMap.containsKey(resKey)) {
            return "";
        }
        trans = (String) localCache.get(resKey);
        if (trans == null) {
            // 本地缓存中的词条可能已被淘汰，重新检索该项目的翻译
            if (threadLoadingBarrier.get() != null) {
                return "";
            }
            // The reloaded project is not written back to the cache; only the requested key is
            // cached below.
            trans = loadByProject(projectNum).get(resKey);
        }
        if (trans == null) {
            // A key still missing after the reload is marked, so later calls return early without
            // querying.
            specialKeyMap.put(resKey, "");
            return "";
        } else if (trans != null) {
            localCache.put(resKey, trans);
            return Resources.format(trans, args);
        }
        specialKeyMap.put(resKey, "");
        return "";
    }

    /**
     * Drops every marker map whose key contains the account id anywhere, so those projects are
     * bulk-loaded again; removing while iterating is allowed on a ConcurrentHashMap key set.
     */
    private static void clearAccountProjectSpecialKeyMap(String accountId) {
        Set<String> keys = accountProjectSpecialKeyMap.keySet();
        for (String key : keys) {
            if (key.contains(accountId)) {
                accountProjectSpecialKeyMap.remove(key);
            }
        }
    }

    /**
     * 全量加载指定项目的提示词管家翻译内容
     *
     * @param projectNumber 项目编码
     * @return key 使用 {@code resId + '#' + localId}，value 使用 {@code ftranslation}
     */
    private static Map<String, String> loadByProject(String projectNumber) {
        if (threadLoadingBarrier.get() != null) {
            // 只有当取词过程未发生循环调用时 才加载
            return Collections.emptyMap();
        }
        String sql = "SELECT fresid,flocaleid,ftranslation from T_INT_PROMPTWORDTRAN_TERM where fprojectnumber = ?";
        // 查询期间设置线程屏障，避免循环加载
        try (Queriable q = readyQuery()) {
            return DB.query(DBRoute.base, sql, new Object[] {projectNumber}, rs -> {
                Map<String, String> map = new HashMap<>(256);
                while (rs.next()) {
                    // Same fresid#flocaleid key format that getPromptWord builds as resKey.
                    map.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), rs.getString("ftranslation"));
                }
                return map;
            });
        }
    }

    /**
     * 查询可用项目
     */
    private static List<String> getProjectNumber() {
        // Inside a running query, or when the query throws, the result is an empty list.
        if (threadLoadingBarrier.get() == null) {
            try {
                // 查询期间设置线程屏障，避免循环加载
                try (Queriable q = readyQuery()) {
                    // Returns each project number once, and only for projects that have term rows
                    // and an enabled term project.
                    String sql =
                            "SELECT distinct a.fprojectnumber  fnumber FROM t_int_promptwordtran_term a left join  t_cts_termproject b on a.fprojectnumber =b.fnumber "
                                    + "WHERE b.fenable = '1'";
                    return DB.query(DBRoute.base, sql, rs -> {
                        List<String> list = new ArrayList<>(16);
                        while (rs.next()) {
                            list.add(rs.getString("fnumber"));
                        }
                        return list;
                    });
                }
            } catch (Exception e) {
                DisCardUtil.discard();
            }
        }
        return Collections.emptyList();
    }

    /**
     * 根据项目编码清理相关缓存内容
     *
     * @param projectNums 项目编码
     */
    public static void removeProjectKey(Set<String> projectNums) {
        if (projectNums == null || projectNums.isEmpty()) {
            return;
        }
        RequestContext context = RequestContext.get();
        if (context == null) {
            return;
        }
        // Only marker maps are removed; cached texts remain, and a miss on these projects triggers
        // a fresh bulk load.
        projectNums.forEach(num -> {
            // 根据项目编号清理已加载的缓存组
            accountProjectSpecialKeyMap.remove(context.getAccountId() + '#' + num);
        });
        // Dropping the list makes the next lookup reload it and clear every marker map of the
        // account.
        accountIdTermProject.remove(context.getAccountId());
    }

    /**
     * 清空全部缓存后续逻辑按需加载
     *
     * @return 始终为 true
     */
    public static boolean removeAll() {
        // Clears cached texts and markers of every account; the enabled project lists in
        // accountIdTermProject are kept.
        if (!accountProjectLocalCacheMap.isEmpty()) {
            for (LocalMemoryCache cache : accountProjectLocalCacheMap.values()) {
                if (cache != null) {
                    cache.clear();
                }
            }
        }
        accountProjectSpecialKeyMap.clear();
        return true;
    }


    /**
     * Narrows close so it throws no checked exception, letting try-with-resources on readyQuery
     * compile without a catch.
     */
    private interface Queriable extends AutoCloseable {
        @Override
        void close();
    }

}
