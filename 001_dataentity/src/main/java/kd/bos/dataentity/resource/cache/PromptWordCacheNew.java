/*
 * Resolves display text for a resource id, language and project. It tries, in turn, the term
 * translations of PromptWordItemCache, a per-account-and-project local cache filled by one bulk
 * query, and single-row queries. It then falls back to the account's default language and finally
 * to the source text. Requests without a logged-in user, and projects in
 * resourceBundleProjectList, go to resource bundles instead. Each account#project pair shares a
 * LocalMemoryCache of translations and a marker map that records the bulk load and the keys known
 * to be missing. A thread-local barrier, set by readyQuery for the length of each database query,
 * makes nested lookups on the same thread skip the queries and return fallback text.
 */
package kd.bos.dataentity.resource.cache;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

/**
 *
 * <b>提示词管家翻译内容缓存</b>
 * <ul>
 * <li>按照项目、语言分组缓存提示词管家的翻译</li>
 * <li>1小时过期</li>
 */
public final class PromptWordCacheNew {

    private static Logger logger = org.apache.log4j.Logger.getLogger(PromptWordCacheNew.class);

    /**
     * Marker key put into an account#project marker map once that project's translations have been
     * bulk-loaded; it shares the map with missing-key entries whose values are empty strings.
     */
    private static final String PROJECT_LOADED_KEY = "__LOADED__";

    /**
     * Set only while a database query opened through readyQuery is running on this thread; a
     * non-null value makes lookups on the same thread skip the project and per-key queries and use
     * fallback text.
     */
    private static final ThreadLocal<Boolean> threadLoadingBarrier = ThreadLocals.create();

    /**
     * One translation cache per account#project key, created on first lookup with timeout 3600 and
     * max item size 10000; keys inside are resId#language.
     */
    private static final Map<String, LocalMemoryCache> accountProjectLocalCacheMap = new ConcurrentHashMap<>();

    /**
     * Per account#project marker map: it holds PROJECT_LOADED_KEY after the bulk load and resKey
     * entries for translations confirmed missing, and its own monitor guards the bulk load.
     */
    private static final Map<String, Map<String, String>> accountProjectSpecialKeyMap = new ConcurrentHashMap<>();


    /**
     * Projects answered from resource bundles; getPromptWord returns before touching any database
     * cache for them.
     */
    private static final Set<String> resourceBundleProjectList = new HashSet<>();

    private static final String DEFAULTLANG = "zh_CN";

    /**
     * Locales for which loginPromptWord asks Resources directly with the requested locale.
     */
    private static final Set<String> defalutSupportLang = new HashSet<>();

    /**
     * Account id to the number of that account's default language, filled by loadDefaultLang with
     * timeout 3600.
     */
    private static LocalMemoryCache defalutLangMap = null;

    private static List<String> prjNums = null;

    private static final Map<String, List<String>> accountIdTermProject;

    private static final Map<String, String> accountIdMap;

    static {
        accountIdTermProject = new ConcurrentHashMap<>();
        accountIdMap = new ConcurrentHashMap<>();
        // 初始化需要走资源文件的项目列表
        resourceBundleProjectList.add("bos-login");

        defalutSupportLang.add("zh_CN");
        defalutSupportLang.add("zh_TW");
        defalutSupportLang.add("en_US");

        if (defalutLangMap == null) {
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(3600);
            info.setMaxMemSize(300);
            defalutLangMap = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("defaultLang",
                    "defaultLang", info);
        }
    }

    /**
     * 准备开始查询，在该方法范围内查询提示词管家时均不会触发重载流程，建议搭配try..resource进行资源管理 只能关闭，不能对接返回的Queriable进行任何操作
     */
    private static Queriable readyQuery() {
        // The barrier is set before either branch, so a lookup nested in the query already sees
        // it.
        threadLoadingBarrier.set(Boolean.TRUE);
        // If the thread is already managed, closing only clears the barrier; otherwise a feature
        // is started here and ended on close before the barrier is cleared.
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
     * 废弃
     */
    @Deprecated
    public String getPromptWord(String srcTran, String resId, String language, String projectNum) {

        // A null project returns the source text unchanged, before Lang.from is reached.
        if (projectNum == null) {
            return srcTran;
        }
        return getPromptWord(srcTran, resId, Lang.from(language), projectNum);
    }

    /**
     * Bundle-based lookup. Locales in defalutSupportLang go straight to Resources. For other
     * locales the default language is fetched by reflection from LangContext, and if that yields
     * null or any step throws, the source text is only formatted with args.
     */
    private static String loginPromptWord(String srcTran, String resId, Lang lang, String projectNum,
                                          Object... args) {
        if (defalutSupportLang.contains(lang.getLocale().toString())) {
            return Resources.get(lang.getLocale(), projectNum, resId, srcTran, args);
        }
        try {
            Class clazz = Class.forName("kd.bos.login.lang.LangContext");
            Method method = clazz.getDeclaredMethod("getDefaultLang");
            method.setAccessible(true);
            Lang defaultLang = (Lang) method.invoke(clazz.newInstance());
            if (defaultLang != null) {
                return Resources.get(defaultLang.getLocale(), projectNum, resId, srcTran, args);
            }
            return Resources.format(srcTran, args);
        } catch (Exception e) {
            return Resources.format(srcTran, args);
        }
    }


    /**
     * 从缓存中翻译内容提示词管家翻译内容
     * <ul>
     * <li>从可重入本地内存缓存获取该项目的翻译结果，如果未加载该项目的翻译，则全量检索翻译信息到缓存中</li>
     * <li>如果是异步加载中，仅从当前缓存中尝试读取，读取不到直接兜底</li>
     * <li>如果找不到当前语言的翻译，则使用账套默认语言的翻译兜底</li>
     *
     *
     * @param projectNum 项目
     * @param resId      翻译的key内容
     * @param lang       语言枚举
     * @return 在提示词管家有翻译的文本
     */
    public static String getPromptWord(String srcTran, String resId, Lang lang, String projectNum,
                                       Object... args) {
        // Bundle projects and calls without a user context skip the database caches entirely.
        if (resourceBundleProjectList.contains(projectNum)) {
            return loginPromptWord(srcTran, resId, lang, projectNum, args);
        }
        RequestContext rc = RequestContext.get();
        if (rc == null || rc.getUserId() == null) {
            return loginPromptWord(srcTran, resId, lang, projectNum, args);
        }
        // Example: account 100 and project p1 give key 100#p1, shared by the translation cache and
        // the marker map.
        String accountProjectKey = rc.getAccountId() + '#' + projectNum;

        LocalMemoryCache localCache = accountProjectLocalCacheMap.computeIfAbsent(accountProjectKey, key -> {
            CacheConfigInfo info = new CacheConfigInfo();
            info.setTimeout(3600);
            info.setMaxItemSize(10000);
            return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18",
                    key, info);
        });
        // 此处为术语翻译相关逻辑
        String termTran = PromptWordItemCache.getPromptWord(srcTran, resId, lang, projectNum, args);
        // A non-empty term translation wins over the prompt-word translation; an empty string
        // means there is none.
        if (!StringUtils.isEmpty(termTran)) {
            return termTran;
        }

        // zh_CN needs no lookup: the source text is used as is, formatted with args.
        if (Lang.zh_CN == lang) {
            return Resources.format(srcTran, args);
        }

        String language = lang.name();
        // Example: resId btn.ok with Lang en_US gives key btn.ok#en_US, matching the
        // fresid#flocaleid keys written by loadByProject.
        String resKey = resId + '#' + language;
        String trans = (String) localCache.get(resKey);
        if (trans != null) {
            return Resources.format(trans, args);
        }
        String defaultLanguage = resId + '#' + DEFAULTLANG;
        String defaultResKey = DEFAULTLANG;

        // Both branches derive the same keys; the first only loads the account default beforehand.
        // With default zh_TW, defaultResKey becomes btn.ok#zh_TW and defaultLanguage becomes
        // zh_TW.
        if (defalutLangMap.get(rc.getAccountId()) == null) {
            loadDefaultLang();

            defaultResKey = resId + '#' + defalutLangMap.get(rc.getAccountId());
            defaultLanguage = (String) defalutLangMap.get(rc.getAccountId());
        } else {
            defaultResKey = resId + '#' + defalutLangMap.get(rc.getAccountId());
            defaultLanguage = (String) defalutLangMap.get(rc.getAccountId());
        }


        // A cached default-language text is used before any bulk load or query.
        String defaultTrans = (String) localCache.get(defaultResKey);
        if (defaultTrans != null) {
            return Resources.format(defaultTrans, args);
        }
        Map<String, String> specialKeyMap = accountProjectSpecialKeyMap.computeIfAbsent(accountProjectKey,
                key -> new ConcurrentHashMap<>());

        // 标识项目是否已加载过当前项目的翻译结果，如果未加载则使用本次加入资源队列中
        if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {
            // Double-checked: only one thread per account#project runs the bulk load; others wait
            // on the map's monitor and then see the marker.
            synchronized (specialKeyMap) {
                if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {
                    // A lookup nested in a running query cannot load, so it returns the missBundle
                    // form of the source text and leaves the project unmarked.
                    if (threadLoadingBarrier.get() != null) {
                        return Resources.format(Resources.missBundle(srcTran), args);
                    }

                    // 该循环下仅单线程运行该逻辑， 单次加载该项目的所有翻译文本，如果这里要清理，则会出现多次加载当前项目的逻辑，需要使用不同的锁，太麻烦
                    Map<String, String> map = loadByProject(projectNum);
                    // 将该项目的全部翻译放入本地缓存
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        localCache.put(entry.getKey(), entry.getValue());
                    }
                    // The marker is set even when the query returns no rows, so the bulk load runs
                    // once until removeAll clears the markers.
                    specialKeyMap.put(PROJECT_LOADED_KEY, "");
                    trans = (String) localCache.get(resKey);
                    defaultTrans = (String) localCache.get(defaultResKey);
                    // 记录缺失的词条，避免后续重复查询
                    if (trans == null) {
                        // When a default-language text exists only the current-language key is
                        // marked; both keys are marked when neither exists.
                        specialKeyMap.put(resKey, "");
                        if (defaultTrans != null) {
                            return Resources.format(defaultTrans, args);
                        }
                        specialKeyMap.put(defaultResKey, "");
                        return Resources.format(Resources.missBundleKey(srcTran), args);
                    }
                    return Resources.format(trans, args);
                }
            }
        }
        // 当前语言与默认语言均已确认缺失时直接返回
        if (specialKeyMap.containsKey(resKey) && specialKeyMap.containsKey(defaultResKey)) {
            return Resources.format(Resources.missBundleKey(srcTran), args);
        }

        // A thread already inside a query cannot run the per-key queries, so nothing is recorded
        // as missing for it.
        if (threadLoadingBarrier.get() != null) {
            return Resources.format(Resources.missBundle(srcTran), args);
        }

        // 按词条单独查询当前语言与默认语言的翻译
        trans = getByResourceId(projectNum, resId, language);
        defaultTrans = getByResourceId(projectNum, resId, defaultLanguage);

        // Only the row found is cached; when both are null, both keys are marked missing so later
        // calls return at the earlier check without querying.
        if (trans != null) {
            localCache.put(resKey, trans);
            return Resources.format(trans, args);
        } else if (defaultTrans != null) {
            localCache.put(defaultResKey, defaultTrans);
            return Resources.format(defaultTrans, args);
        } else {
            specialKeyMap.put(resKey, "");
            specialKeyMap.put(defaultResKey, "");
        }

        return Resources.format(Resources.missBundleKey(srcTran), args);
    }

    /**
     * Looks up the account's default language under the defalutLangMap monitor, rechecking first
     * so concurrent callers make a single service call. It relies on RequestContext.get() being
     * non-null, as getPromptWord ensures. Each path stores a value: the number of the first
     * enabled language whose isDefault is true, else zh_CN, including on any exception.
     */
    private static void loadDefaultLang() {
        RequestContext context = RequestContext.get();
        synchronized (defalutLangMap) {
            try {
                if (defalutLangMap.get(context.getAccountId()) != null) {
                    return;
                }
                ObjectMapper mapper = new ObjectMapper();
                Class clazz = Class.forName("kd.bos.servicehelper.DispatchServiceHelper");
                Method method = clazz.getDeclaredMethod("invokeBOSService", String.class, String.class,
                        String.class,
                        Object[].class);
                method.setAccessible(true);
                // Each returned object is turned into JSON with Jackson and read back as a map by
                // fastjson, so only its isDefault and number entries count; a missing isDefault
                // throws and ends in the catch.
                List<Object> langList = (List<Object>) method.invoke(clazz.newInstance(), "BOS",
                        "IInteService",
                        "getEnabledLang", null);
                for (Object langObj : langList) {
                    String jsonString = mapper.writeValueAsString(langObj);
                    HashMap map = JSON.parseObject(jsonString, HashMap.class);
                    if (map.get("isDefault").toString().equalsIgnoreCase("true")) {
                        logger.info("defaultLangException IsDefault:" + map.get("number"));
                        defalutLangMap.put(context.getAccountId(), map.get("number").toString());
                        return;
                    }
                }
                // 找不到默认语言则直接返回CN
                logger.info("defaultLangException Return:" + Lang.zh_CN.name());
                defalutLangMap.put(context.getAccountId(), Lang.zh_CN.name());
            } catch (Exception exception) {
                logger.error("defaultLangException:local" + exception.getLocalizedMessage());
                logger.error("defaultLangException:", exception);
                // 捕获到异常也直接返回cn
                defalutLangMap.put(context.getAccountId(), Lang.zh_CN.name());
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
        // Returns an empty map when called inside a running query on this thread.
        if (threadLoadingBarrier.get() != null) {
            // 只有当取词过程未发生循环调用时 才加载
            return Collections.emptyMap();
        }
        String sql = "SELECT fresid,flocaleid,ftranslation from T_INT_PROMPTWORDTRAN_L where fprojectnumber = ?";
        // 查询期间设置线程屏障，避免循环加载
        try (Queriable q = readyQuery()) {
            return DB.query(DBRoute.base, sql, new Object[] {projectNumber}, rs -> {
                Map<String, String> map = new HashMap<>(256);
                while (rs.next()) {
                    // Key is fresid#flocaleid; for a duplicate pair the last row read wins.
                    map.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), rs.getString("ftranslation"));
                }
                return map;
            });
        }
    }

    /**
     * 加载指定项目、资源id、语言的翻译类型
     *
     * @param projectNumber 项目编码
     * @param resId         资源id
     * @param localeId      语言
     * @return 使用 {@code ftranslation}
     */
    private static String getByResourceId(String projectNumber, String resId, String localeId) {
        // Inside a running query this returns null, the same as no matching row.
        if (threadLoadingBarrier.get() != null) {
            // 只有当取词过程未发生循环调用时 才加载
            return null;
        }
        String sql = "SELECT ftranslation from T_INT_PROMPTWORDTRAN_L where fprojectnumber = ? and fresid = ? and flocaleid = ?";
        // 查询期间设置线程屏障，避免循环加载
        try (Queriable q = readyQuery()) {
            return DB.query(DBRoute.base, sql, new Object[] {projectNumber, resId, localeId}, rs -> {
                // Only the first row is read; null when none matches.
                if (rs.next()) {
                    return rs.getString("ftranslation");
                }
                return null;
            });
        }
    }


    /**
     * 根据项目编码清理术语翻译相关缓存
     *
     * @param projectNums 项目编码
     */
    public void removeProjectKey(Set<String> projectNums) {
        // Empty input or a missing request context does nothing.
        if (projectNums == null || projectNums.isEmpty()) {
            return;
        }
        RequestContext context = RequestContext.get();
        if (context == null) {
            return;
        }
        // Only the term caches of PromptWordItemCache are affected here: the given projects'
        // markers and the account's term project list, then all term caches; this class's
        // translations and markers remain.
        PromptWordItemCache.removeProjectKey(projectNums);
        PromptWordItemCache.removeAll();
    }

    /**
     * 删除当前账套的默认语言缓存，如果部署账套默认语言发生变化必须调用
     */
    public static void removeAccountDefaultLang() {
        RequestContext context = RequestContext.get();
        if (context == null) {
            return;
        }
        // The next lookup for this account runs loadDefaultLang again.
        defalutLangMap.remove(context.getAccountId());
    }

    /**
     * 清空全部缓存后续逻辑按需加载
     *
     * @return 始终为 true
     */
    public boolean removeAll() {
        // Cached values, missing-key markers and loaded markers are all cleared, so a project is
        // reloaded in full afterwards.
        for (Map<String, String> specialKeyMap : accountProjectSpecialKeyMap.values()) {
            specialKeyMap.clear();
        }
        if (!accountProjectLocalCacheMap.isEmpty()) {
            for (LocalMemoryCache cache : accountProjectLocalCacheMap.values()) {
                if (cache != null) {
                    cache.clear();
                }
            }
        }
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
