package kd.bos.dataentity.resource;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.lang.Lang;
import kd.sdk.annotation.SdkPublic;

import org.apache.log4j.Logger;

@SdkPublic
public final class ResManager {
	private static Logger logger = Logger.getLogger(ResManager.class);
	
	private static String subSystemType;

	private static String mClientPath;

	private static String mImageClientPath;

	private static ImageDirectory enuImageSource = ImageDirectory.Gui;

	/**
	 * 获取客户端路径
	 * 
	 * @return
	 */
	public static String getClientPath() {
		return mClientPath;
	}

	/**
	 * 获取当前系统语言
	 * 
	 * @return
	 */
	public static String getLanguage() {
		return Lang.get().getLocale().toString();
	}

	/**
	 * 获取当前应用子系统类型
	 * 
	 * @return
	 */
	public static String getSubSystemType() {
		// 线程附加上下文
		return userData.get();
	}

	/**
	 * Holds the subsystem type per thread; a value set here stays on a pooled thread until it is
	 * overwritten.
	 */
	private static ThreadLocal<String> userData = new ThreadLocal<String>();

	/**
	 * 设置当前应用子系统类型（注意：如果在同一线程代码单元内又其它存在调用ResManager调用，则必须在代码单元结束位置恢复原始值）
	 * @param value
	 */
	public static void setSubSystemTpe(String value) {
		userData.set(value);
	}

	/**
	 * 获取图片路径
	 * 
	 * @return
	 */
	public static String getImageClientPath() {
		return mImageClientPath;
	}

	/**
	 * 获取图片来源
	 * 
	 * @return
	 */
	public static ImageDirectory getImageSource() {
		return enuImageSource;
	}

	/**
	 * 设置图片来源
	 * 
	 * @param value
	 */
	public static void setImageSource(ImageDirectory value) {
		enuImageSource = value;
	}

	/**
	 * 获取国际化的资源文件
	 * 
	 * @param sChinese
	 * @param localKey
	 * @return
	 */
	public static String LoadKDString(String sChinese, String localKey) {
		// With no subsystem type set on this thread, the Chinese text is returned untranslated.
		return loadKDString(sChinese, localKey, getSubSystemType());
	}

	/**
	 * Uses the given sysType, or the thread's subsystem type when sysType is null.
	 */
	public static String loadKDString(String sChinese, String localKey, SubSystemType sysType, Object... args) {
		return loadKDString(sChinese, localKey, sysType != null ? sysType.toString() : getSubSystemType(), args);
	}

	public static String loadKDString(String sChinese, String localKey, String sysType, Object... args) {
		Lang lang = Lang.get();
		// A null subsystem type skips lookup and returns the source text unchanged, with args not
		// applied.
		if (sysType == null) {
			return sChinese;
		}
		return PromptWordCacheNew.getPromptWord(sChinese, localKey, lang, sysType, args);
	}

	/**
	 * 获取国际化字符串
	 * 
	 * @param sChinese
	 * @param localKey
	 * @param sysType ["Common", "HR", "BOS", "BASE", "FIN", "SCM", "CRM", "MFG", "Portal",
	 *	"PUBLIC", "Tools", "Others", "SL", "CY", "RETAIL", "ECC"]
	 * @return localeString // [{"locale":"zh_CN","value":"值"},{"locale":"en_US","value":"value"},{"locale":"zh_TW","value":"值"}]
	 */
	public static LocaleString getLocaleString(String sChinese, String localKey, String sysType) {
		LocaleString localeString = new LocaleString();
		List<Lang> enableLangList = getEnableLangList();
		for (Lang lang : enableLangList) {
			localeString.setItem(lang.toString(), PromptWordCacheNew.getPromptWord(sChinese, localKey, lang, sysType));
		}
		return localeString;
	}
	
	/*
	 * 获取启用语言列表
	 */
	private static List<Lang> getEnableLangList() {
		List<Lang> enableLangList = new ArrayList<Lang>();
		try {
			ObjectMapper mapper = new ObjectMapper();
			// 使用反射避免对DispatchServiceHelper的依赖
			Class clazz = Class.forName("kd.bos.servicehelper.DispatchServiceHelper");
			Method method = clazz.getDeclaredMethod("invokeBOSService", new Class[]{String.class,String.class,String.class,Object[].class});
			method.setAccessible(true);
			// Each returned object is serialized and re-parsed so its "number" field can be read
			// without a compile-time type.
			List<Object> langList = (List<Object>)method.invoke(clazz.newInstance(), "BOS","IInteService", "getEnabledLang", null);
			for(Object langObj:langList) {
				String jsonString=mapper.writeValueAsString(langObj);
				HashMap map = JSON.parseObject(jsonString, HashMap.class);
				enableLangList.add(Lang.from(map.get("number").toString()));
			}
			logger.debug("getEnableLangList Return:"+enableLangList);
		} catch (Exception exception) {
			// 服务调用失败时使用缺省语言列表
			enableLangList.add(Lang.zh_CN);
			enableLangList.add(Lang.en_US);
			enableLangList.add(Lang.zh_TW);
			logger.error("getEnableLangList:exception:" + exception);
		}
		return enableLangList;
	}
	

	/**
	 * 获取国际化字符串
	 * 
	 * @param sChinese
	 * @param localKey
	 * @param args
	 * @return
	 */
	@Deprecated
	public static String loadResFormat(String sChinese, String localKey, Object... args) {
		// Uses the thread-local value set by setSubSystemTpe.
		return loadResFormat(sChinese, localKey, getSubSystemType(), args);
	}

	/**
	 * 获取国际化字符串
	 * 
	 * @param sChinese
	 * @param localKey
	 * @param sysType
	 * @param args
	 * @return
	 */
	@Deprecated
	public static String loadResFormat(String sChinese, String localKey, SubSystemType sysType, Object... args) {
		return loadResFormat(sChinese, localKey, sysType.toString(), args);
	}

	/**
	 * 获取国际化字符串
	 * 
	 * @param sChinese
	 * @param localKey
	 * @param sysType
	 * @param args
	 * @return
	 */
	@Deprecated
	public static String loadResFormat(String sChinese, String localKey, String sysType, Object... args) {
		String sResult = loadKDString(sChinese, localKey, sysType, args);
		int iCount = args.length;
		// Placeholders run from %1 upward, so with more than nine args "%1" also matches the start
		// of "%10"; for example args of length 10 replace "%10" as the first arg followed by "0".
		for (int i = 1; i <= iCount; i++) {
			sResult = sResult.replace("%" + i, String.valueOf(args[i - 1]));
		}
		return sResult;
	}

	/**
	 * 获取指定语言的本地化值.
	 * 
	 * @param sChinese
	 * @param localKey
	 *            key
	 * @param strLanguage
	 * @param sysType
	 * @param args
	 * @return 本地化值
	 */
	@Deprecated
	public static String LoadResFormat(String sChinese, String localKey, String strLanguage, SubSystemType sysType,
			Object... args) {
		String sResult = PromptWordCacheNew.getPromptWord(sChinese, localKey, Lang.from(strLanguage), sysType.toString(),
				args);
		// Unlike the overloads above, a null args array is tolerated here.
		if (args != null) {
			int iCount = args.length;
			for (int i = 1; i <= iCount; i++) {
				sResult = sResult.replace("%" + i, String.valueOf(args[i - 1]));
			}
		}
		return sResult;
	}

}
