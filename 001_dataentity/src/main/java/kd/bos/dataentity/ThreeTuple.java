package kd.bos.dataentity;

import kd.sdk.annotation.SdkPublic;

/**
 * 3个元素的元组
 *
 * @param <S1> 第一个元素的类型
 * @param <S2> 第二个元素的类型
 * @param <S3> 第三个元素的类型
 */
@SdkPublic
public class ThreeTuple<S1, S2, S3> extends Tuple<S1, S2> {

    /**
     * 第三个元素
     */
    public final S3 item3;

    /**
     * Items 1 and 2 are stored by the Tuple constructor; item3 is final and set once here.
     */
    public ThreeTuple(S1 item1, S2 item2, S3 item3) {
        super(item1, item2);
        this.item3 = item3;
    }
}
