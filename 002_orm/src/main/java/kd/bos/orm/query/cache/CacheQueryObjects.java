/*
 * Parses a comma-separated hint into a set of trimmed, lowercase object names and answers whether
 * a name is hinted, with "*" matching any name and EMPTY matching none. It also keeps peeking data
 * sets that callers store and fetch by object name.
 */
package kd.bos.orm.query.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.PeekingDataSet;

public class CacheQueryObjects {

    public static final CacheQueryObjects EMPTY = new CacheQueryObjects("") {

        @Override
        public boolean hasHint(String queryObject) {
            return false;
        }

    };

    private final Set<String> objectSet = new HashSet<>(8);
    private final boolean any;

    private final Map<String, PeekingDataSet> cachePeekingDataSetMap = new HashMap<>();

    public CacheQueryObjects(String hint) {

        String[] arr = hint.split(",");
        for (String s : arr) {
            objectSet.add(s.toLowerCase().trim());
        }
        this.any = objectSet.contains("*");
    }

    public boolean hasHint(String queryObject) {
        // The argument is compared exactly as given, so a name with uppercase letters misses its
        // lowercased entry unless "*" was hinted.
        return any || objectSet.contains(queryObject);
    }

    public PeekingDataSet getCache(String objName) {
        return cachePeekingDataSetMap.get(objName);
    }

    public void setCache(String objName, PeekingDataSet lazyHashPDS) {

        cachePeekingDataSetMap.put(objName, lazyHashPDS);
    }

}
