/*
 * Supplies the account ID of the current request and the page cache key timeout. The timeout comes
 * from the formModel.cacheKeyTimeout system property, or a built-in default when the property is
 * absent.
 */
package kd.bos.dataentity.resource.cache;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 页面缓存key工具类
 */
public class CacheKeyUtil {

	private static final Log logger = LogFactory.getLog(CacheKeyUtil.class);

	/**
	 * 10 * 60 * 60 = 36000.
	 */
	private static final int DEFAULT_KEY_TIMEOUT = 10 * 60 * 60;
	private static final String DEFAULT_TIMEOUT_KEY = "formModel.cacheKeyTimeout";

    /**
     * 获取当前请求的用户上下文的账套ID
     * 
     * @return
     */
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
    
    /**
     * 获取key的过期时长
     * 
     * @return
     */
    public static int getPageCacheKeyTimeout() {
    	String s = System.getProperty(DEFAULT_TIMEOUT_KEY);
    	if (s != null) {
    		try {
    			int val = Integer.parseInt(s);
    			return val;
    		}catch (Throwable t) {
    			logger.error(t.getMessage());
				return DEFAULT_KEY_TIMEOUT;
			}
    	}
    	return DEFAULT_KEY_TIMEOUT;
    }
}
