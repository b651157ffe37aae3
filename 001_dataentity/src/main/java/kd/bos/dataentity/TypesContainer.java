/*
 * Resolves class names to Class objects, creates instances of them, and keeps one shared instance
 * per class for singleton requests. Names resolve through ClassManagerHelper when jar deployment
 * is on and the request has an account id, and through Class.forName otherwise. Every instance is
 * built by the replaceable typeCreator, whose default calls the no-argument constructor.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ext.ClassManagerHelper;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 生成类对象并写入缓存。
 */
@SdkPublic
public class TypesContainer {

    /**
     * Shared by all threads; entries are added by getOrRegisterSingletonInstance and never removed
     * here.
     */
    private static Map<Class<?>, Object> instancesDict = new ConcurrentHashMap<>();

    private static boolean jarDeployEnable = false;

    private static final String JAR_DEPLOY_ENABLE = "jar_deploy_enable";

    private static boolean canBeDeploy() {
        return jarDeployEnable && RequestContext.get() != null && StringUtils.isNotBlank(RequestContext.get().getAccountId());
    }

    static {
        // Read at class load from the jar_deploy_enable system property, so any value other than
        // "true" (ignoring case) gives false. The listener re-reads the system property rather
        // than using newValue.
        jarDeployEnable = Boolean.parseBoolean(System.getProperty(JAR_DEPLOY_ENABLE));
        ConfigurationUtil.observeChange(JAR_DEPLOY_ENABLE, new ConfigurationChangeListener() {
            @Override
            public void onChange(Object key, Object newValue) {
                jarDeployEnable = Boolean.parseBoolean(System.getProperty(JAR_DEPLOY_ENABLE));
            }
        });
    }

    /**
     * Double-checked lookup: the first get avoids the lock on a hit, and the second get under the
     * lock lets only one thread create the instance for a class. The name is resolved with
     * doClassforName, so the deploy path of getOrRegister is not used here.
     */
    public static Object getOrRegisterSingletonInstance(String type) {

        Class<?> t = doClassforName(type);
        if (t != null) {
            Object ret = instancesDict.get(t);
            if (ret == null) {
                synchronized (instancesDict) {
                    ret = instancesDict.get(t);
                    if (ret == null) {
                        ret = createInstance(t);

                        instancesDict.put(t, ret);
                    }
                }
            }

            return ret;
        } else {
            return null;
        }
    }

    public static Class<?> getOrRegister(String type) {
        if (canBeDeploy()) {
            return ClassManagerHelper.forName(type.trim());
        }
        return doClassforName(type);
    }

    private static Class<?> doClassforName(String type) {
        // A blank but non-empty name such as "  " passes this check, is trimmed to "" and then
        // fails in Class.forName, which surfaces as the wrapped RuntimeException.
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("type");
        }

        try {
            return Class.forName(type.trim());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(String.format("%s: %s not find.", Instance.getAppName(), type), e);
        }
    }

    @SdkDeprecated
    public static void removeRegister(String type) {
    }


    public static <T> T createInstance(String className) {
        Class<?> type = getOrRegister(className);
        if (type == null) {
            throw new RuntimeException(String.format("%1$s failed to  Create Instance.", className));
        } else {
            return createInstance(type);
        }
    }

    public static <T> T createInstance(Class<?> cls) {
        if (cls == null) {
            throw new RuntimeException(" failed to  Create Instance,Class is Null.");
        }
        try {
            // Any exception from typeCreator, checked or not, is rethrown as a RuntimeException
            // that names the class and the cause message.
            return (T) typeCreator.createInstance(cls);
        } catch (Exception e) {
            throw new RuntimeException(String.format("%1$s failed to  Create Instance:%2$s", cls.getName(), e.getMessage()), e);
        }
    }

    private static TypeCreator typeCreator = new TypeCreator() {
        @Override
        public <T> T createInstance(Class<T> cls) throws Exception {
            return cls.newInstance();
        }
    };

    @SdkInternal
    public static void setTypeCreator(TypeCreator typeCreator) {
        TypesContainer.typeCreator = typeCreator;
    }

    @SdkInternal
    public interface TypeCreator {
        <T> T createInstance(Class<T> cls) throws Exception;
    }
}
