/*
 * Keeps one process-wide order of three same-database join strategies, which first, second and
 * third read by position. The static block seeds join_rw_first, no_join, join_r_first.
 * setSameDBJoinStrategy swaps in a whole new immutable list, so later reads return the new order.
 */
package kd.bos.orm.query;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.tx.JoinInSameDBStrategy;

public class JoinInSameDBStrategyCtrl {
    
    private static List<JoinInSameDBStrategy> default_strategies = new ArrayList<>();
    private static List<JoinInSameDBStrategy> strategies;
    
    static {
        default_strategies.add(JoinInSameDBStrategy.join_rw_first);
        default_strategies.add(JoinInSameDBStrategy.no_join);
        default_strategies.add(JoinInSameDBStrategy.join_r_first);
        strategies = ImmutableList.copyOf(default_strategies);
    }

    /**
     * Guava's ImmutableList.copyOf rejects null elements, so a null argument throws and the
     * previous order stays in place.
     */
    public static void setSameDBJoinStrategy(JoinInSameDBStrategy first, JoinInSameDBStrategy second, JoinInSameDBStrategy third) {
        strategies = ImmutableList.copyOf(Arrays.asList(first, second, third));
    }
    
    public static JoinInSameDBStrategy first() {
        return strategies.get(0);
    }
    
    public static JoinInSameDBStrategy second() {
        return strategies.get(1);
    }
    
    public static JoinInSameDBStrategy third() {
        return strategies.get(2);
    }
}
