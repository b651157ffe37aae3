/*
 * Resolves classes and singleton instances by name through the static forName and getSingleton
 * methods of kd.bos.upgrade.ClassManager, which is looked up reflectively rather than referenced
 * directly. Both methods map failures the same way. A missing ClassManager becomes a KDException
 * with code 0x0002. A ClassNotFoundException two causes deep becomes a RuntimeException naming the
 * application and the requested name. Anything else becomes a KDException with code 0x0003.
 */
package kd.bos.dataentity.ext;

import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;

public class ClassManagerHelper {
 
	private static final String CLASS_MANAGER = "kd.bos.upgrade.ClassManager";
	
	private ClassManagerHelper() {
	}
	
	public static Class<?> forName(String type) {

		Class<?> cls = null;

		try {

			cls = Class.forName(CLASS_MANAGER);

			if (cls == null) {
				throw new KDException(new ErrorCode("0x0001", CLASS_MANAGER + " Class is Null."));
			}

			Method forName = cls.getMethod("forName", String.class);

			// invoke gets null as its target, so ClassManager.forName must be static; its result
			// is cast without a check.
			return (Class<?>) forName.invoke(null, type);

		} catch (ClassNotFoundException classError) {
			throw new KDException(classError,
					new ErrorCode("0x0002", "type = " + type + System.getProperty("line.separator")
							+ classError.getMessage()));
		} catch (Exception error) {
			// Matches when the cause's cause is a ClassNotFoundException, as when invoke's
			// InvocationTargetException wraps an exception that ClassManager built around the
			// lookup failure.
			if(error.getCause() != null && error.getCause().getCause() != null && error.getCause().getCause() instanceof ClassNotFoundException){
				throw new RuntimeException(String.format("%s: %s not find.", Instance.getAppName(), type), error.getCause().getCause());
			}
			throw new KDException(error,
					new ErrorCode("0x0003", "type = " + type + System.getProperty("line.separator")
							+ (error.getCause() != null ? error.getCause().getMessage() : error.getMessage())));
		}

	}

	public static Object getSingleton(String className) {

		Class<?> cls = null;

		try {

			cls = Class.forName(CLASS_MANAGER);

			if (cls == null) {
				throw new KDException(new ErrorCode("0x0001", CLASS_MANAGER + " Class is Null."));
			}

			Method forName = cls.getMethod("getSingleton", String.class);

			return forName.invoke(null, className);

		} catch (ClassNotFoundException classError) {
			
			throw new KDException(classError,
					new ErrorCode("0x0002", "className = " + className + System.getProperty("line.separator")
							+ classError.getMessage()));
		} catch (Exception error) {
			if(error.getCause() != null && error.getCause().getCause() != null && error.getCause().getCause() instanceof ClassNotFoundException){
				throw new RuntimeException(String.format("%s: %s not find.", Instance.getAppName(), className), error.getCause().getCause());
			}
			throw new KDException(error,
					new ErrorCode("0x0003", "className = " + className + System.getProperty("line.separator")
							+ (error.getCause() != null ? error.getCause().getMessage() : error.getMessage())));
		}
	}
}
