/*
 * Keeps the always-true condition 2=2 as a placeholder filter text.
 */
package kd.bos.orm.query;

public class MergeDBBeacon {

    public static final String qfilter_space_holder = "2=2";
    //* 这个标记没实际作用，只是说说
    public static void markAboutHandleAllFilterAndOrderAndGroupBy() {
        
    }
    
}
