/*
 * Deprecated thin adapter over Lang: it turns a Locale or the current Lang into its string id, or
 * returns the current Lang's Locale.
 */
package kd.bos.dataentity.utils;

import java.util.Locale;

import kd.bos.lang.Lang;

/**
 * 
 * 使用<code>kd.bos.lang.Lang</code> 代替此类
 */
@Deprecated
public class CultureInfoUtils {

    public static String getLCId(Locale locale) {
        return Lang.from(locale)
                .toString();
    }

    public static String getDefaultLCId() {
        return Lang.get()
                .toString();
    }
    
    public static Locale GetCurrentCulture() {
        return Lang.get().getLocale();
    }
}
