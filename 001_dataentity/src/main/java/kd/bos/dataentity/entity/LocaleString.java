/*
 * Holds string translations keyed by locale id, built on the small array map in LocaleValue.
 * Reading without a locale goes through toString, which tries the current language, then the
 * system default language looked up by reflection, then zh_CN. Values can be built from a single
 * locale, from the current locale, or copied from a map.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@KSObject
@SdkPublic
public class LocaleString extends LocaleValue<String> implements ILocaleString, Serializable {

    private static final long serialVersionUID = 3914160024089663533L;

    /**
     * 用户访问值时，如果没有指定具体哪种语言，则提供当前的区域标识获取值
     * 
     * @return
     */
    @KSMethod
    public String getLocaleValue() {
        // Uses the same fallback chain as toString, so the result can be null when none of the
        // three languages has a value.
        return toString();
    }

    public LocaleString() {
    }

    public LocaleString(String localeId, String value) {
        super(localeId, value);
    }

    public LocaleString(String value) {
        // The locale id is taken from Lang.get() when the object is built; later changes to the
        // current language do not move the value.
        super(Lang.get().toString(), value);
    }

    /**
     * 构造方法，值为null时保存null，否则保存其字符串形式
     * 
     * @param localeId
     * @param value
     */
    public LocaleString(String localeId, Object value) {
        super(localeId, value == null ? null : value.toString());
    }

    @KSMethod
    public String toString() {
        String val = this.get(Lang.get().toString());
        if (val == null) {
            // Used only when the current language has no value.
            val = this.get(getDefaultLang());
            if (val == null) {
                // Final fallback; when all three lookups miss, null is returned.
                val = this.get(Lang.zh_CN.toString());
            }
        }
        return val;
    }

    @KSMethod
    public static LocaleString fromMap(Map<String, String> values) {
        LocaleString val = new LocaleString();
        // Entries are copied one by one through setItem, so a key already present is overwritten,
        // not duplicated.
        for (Object o : values.entrySet()) {
            val.setItem(((Map.Entry<String, String>)o).getKey(), ((Map.Entry<String, String>)o).getValue());
        }
        return val;
    }

    private String getDefaultLang() {
    	try {
    		Class clazz = null;
    		// The helper class is loaded by name, so this class does not need it at compile time.
    		clazz = Class.forName("kd.bos.servicehelper.inte.InteServiceHelper");
    		Method method = clazz.getDeclaredMethod("getDefaultLangNumber", null);
    		method.setAccessible(true);
        	// The method is invoked on a new instance of the helper class, which therefore needs
        	// an accessible no-arg constructor.
        	String defaultLang = (String) method.invoke(clazz.newInstance(), null);
        	return defaultLang;
		} catch (ClassNotFoundException e) {
			// Each reflection failure returns an empty string instead of throwing, so toString
			// continues on to the zh_CN lookup.
			return "";
		} catch (NoSuchMethodException e) {
			return "";
		} catch (IllegalAccessException e) {
			return "";
		} catch (InstantiationException e) {
			return "";
		} catch (InvocationTargetException e) {
			return "";
		}
    }
}
