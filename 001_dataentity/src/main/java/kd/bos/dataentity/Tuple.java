/*
 * Holds two final values, item1 and item2, which are set once in the constructor; create builds
 * the same object with the type arguments inferred from the call.
 */
package kd.bos.dataentity;

import kd.sdk.annotation.SdkPublic;

/**
 * 2个元素的元组，当不想申明单独的元组对象，希望将逻辑上关联的2个对象通过参数传递时可使用
 *
 * @param <S1> 第一个元素的类型
 * @param <S2> 第二个元素的类型
 */
@SdkPublic
public class Tuple<S1, S2> {
    /**
     * 第一个元素
     */
    public final S1 item1;

    /**
     * 第二个元素
     */
    public final S2 item2;

    public static <S1, S2> Tuple<S1, S2> create(S1 item1, S2 item2) {
        return new Tuple<S1, S2>(item1, item2);
    }

    public Tuple(S1 item1, S2 item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
