/*
 * Array helpers for sequence results: getValue copies ids into a new array typed like arrayType,
 * and the other two methods convert BigDecimal arrays to primitive arrays.
 */
package kd.bos.orm.sequence;

import java.lang.reflect.Array;
import java.math.BigDecimal;

class SetValueHandler {
	public static int[] getIntValue(BigDecimal[] values) {
		int[] NewArray = new int[values.length];
		int i = 0;
		while (i < NewArray.length) {
			// BigDecimal.intValue drops any fraction and keeps only the low 32 bits.
			NewArray[i] = values[i].intValue();

			i++;
		}

		return NewArray;
	}

	public static long[] getLongValue(BigDecimal[] values) {
		long[] NewArray = new long[values.length];
		int i = 0;
		while (i < NewArray.length) {
			NewArray[i] = values[i].longValue();

			i++;
		}

		return NewArray;
	}

	public static <T> T[] getValue(T[] arrayType, T[] iret) {
		// The new array takes its element type from arrayType and its length from iret.
		arrayType = (T[]) Array.newInstance(arrayType.getClass().getComponentType(), iret.length);
		System.arraycopy(iret, 0, arrayType, 0, iret.length);
  
		if (arrayType.length > iret.length) {
			arrayType[iret.length] = null;
		}
		return arrayType;
	}
}
