/*
 * Models a select or filter expression as an ordered list of segments, each either literal SQL
 * text or a property path. PropertyField instances are bound to the property paths through a map
 * keyed by lowercased full name. Three renderings are offered: toString(rootObjName, ctx) prefixes
 * the root object to each path and asks the bound field for its select text, toSingleTableString
 * resolves paths through a caller-supplied function, and toString() simply concatenates the raw
 * segments. A single property segment counts as a plain property; anything else counts as an
 * expression.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.sql.tree.Literal;
import kd.bos.bundle.BosRes;
import kd.bos.orm.query.QContext;

/**
 * 属性分段表达式
 */
public class PropertySegExpress {

    /**
     * One piece of the expression. The value of a property segment is a path relative to the root
     * object and can be rewritten by replaceWhenOneProperty.
     */
    private static class Seg {
        boolean isProperty;
        String value;

        public Seg(String value, boolean isProperty) {
            super();
            this.value = value;
            this.isProperty = isProperty;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private List<Seg> segs = new ArrayList<>(50);
    /**
     * Running totals of text and property lengths, used only to size the StringBuilder buffers
     * when rendering.
     */
    private int s_len = 0, p_len = 0;
    /**
     * Keys are lowercased full paths, including the root object, so lookups are case-insensitive.
     */
    private Map<String/* fullPropertyName */, PropertyField> fieldMap = new HashMap<>();
    private Literal literal;

    public void setLiteral(Literal literal) {
        this.literal = literal;
    }

    public Literal getLiteral() {
        return literal;
    }

    public PropertySegExpress appendString(String s) {
        this.s_len += s.length();
        segs.add(new Seg(s, false));
        return this;
    }

    public PropertySegExpress appendProperty(String fullPropertyName) {
        this.p_len += fullPropertyName.length();
        segs.add(new Seg(fullPropertyName, true));
        return this;
    }

    /**
     * Removes duplicates without regard to case, keeping the spelling of the last occurrence.
     * Order follows the HashMap, not the expression.
     */
    public List<String> getFullPropertyNames() {
        Map<String/* lower-fullPropertyName */, String/* fullPropertyName */> map = new HashMap<>(p_len);
        for (Seg seg : segs) {
            if (seg.isProperty) {
                map.put(seg.value.toLowerCase(), seg.value);
            }
        }
        return new ArrayList<>(map.values());
    }
    
    public List<String> getFullStringNames() {
        List<String> list = new ArrayList<>(10);
        for (Seg seg : segs) {
            if (!seg.isProperty) {
                list.add(seg.value);
            }
        }
        return list;
    }

    public void putFieldMap(String fullObjPropertyName, PropertyField pf) {
        fieldMap.put(fullObjPropertyName.toLowerCase(), pf);
    }

    public PropertyField getFieldMap(String fullObjPropertyName) {
        return fieldMap.get(fullObjPropertyName.toLowerCase());
    }

    public Collection<PropertyField> getPropertyFields() {
        return fieldMap.values();
    }

    /**
     * 返回绑定的属性字段，表达式不是单个属性时抛异常。
     */
    public PropertyField getPropertyField() {
        // isProperty only checks that there is a single property segment. The field returned is
        // whatever the map yields first, and an empty map makes iterator().next() throw
        // NoSuchElementException.
        if (!isProperty()) {
            throw new IllegalStateException(BosRes.get("bos-ormengine", "PropertySegExpress_0", "表达式不可用.", new Object[0]));
        }
        return fieldMap.values().iterator().next();
    }

    /**
     * 替换属性中的全名部分为 指定属性的"父对象.属性"进去
     * 
     * @param pf 该property绑定的fieldMap中只能有一个，否则抛异常。
     */
    public void replaceWhenOneProperty(PropertyField pf) {
        // Rebinds the expression to pf alone and rewrites every property segment to pf's path
        // without its first segment. Example: pf "bsed_church.customer.name" is stored under that
        // key, and the segments become "customer.name", so toString with root "bsed_church"
        // rebuilds the same key.
        fieldMap.clear();
        final String fullObjPropertyName = pf.getFullName();
        final String fullPropertyName = pf.getParentFullName();
        putFieldMap(fullObjPropertyName, pf);
        for (Seg seg : segs) {
            if (seg.isProperty) {
                seg.value = fullPropertyName;
            }
        }
    }

    public boolean isEmpty() {
        return segs.isEmpty();
    }

    public boolean isProperty() {
        return !isExpress();
    }

    /**
     * An empty segment list counts as an expression, so isProperty is false for it.
     */
    public boolean isExpress() {
        int size = segs.size();
        if (size == 0) {
            return true;
        } else if (size == 1) {
            return !segs.get(0).isProperty;
        } else {
            return true;
        }
    }

    /**
     * Each property is rendered without an alias. A path that the function cannot resolve aborts
     * rendering with a RuntimeException that quotes the raw expression.
     */
    public String toSingleTableString(boolean alias, Function<String/* fullPropertyName */, PropertyField> propertyTrans) {
        StringBuilder s = new StringBuilder(s_len + p_len);
        for (Seg seg : segs) {
            if (seg.isProperty) {
                String fullPropertyName = seg.value;
                PropertyField pf = propertyTrans.apply(fullPropertyName);
                if (pf != null) {
                    s.append(pf.toSingleTableSelectField(false, propertyTrans));
                } else {
                    throw new RuntimeException(BosRes.get("bos-ormengine", "PropertySegExpress_1", "属性表达式不正确，只能选取一个对象的属性:{0}", new Object[] {this.toString()}));
                }
            } else {
                s.append(seg.value);
            }
        }
        return s.toString();
    }

    public String toString(String rootObjName, QContext ctx) {
        return toString(rootObjName, ctx, false);
    }

    public String toString(String rootObjName, QContext ctx, boolean ignoreGL) {
        StringBuilder s = new StringBuilder(s_len + p_len);
        for (Seg seg : segs) {
            if (seg.isProperty) {
                // Segments are relative to the root, so the key is root + "." + path, lowercased
                // to match putFieldMap.
                String fullPropertyName = rootObjName + "." + seg.value;
                PropertyField pf = fieldMap.get(fullPropertyName.toLowerCase());
                if (pf != null) {
                    // Renders the bound field without an alias and passes ignoreGL on, so
                    // multilingual fallbacks follow the caller's choice.
                    s.append(pf.toSelectField(false, ctx, ignoreGL));
                } else {
                    throw new RuntimeException(BosRes.get("bos-ormengine", "PropertySegExpress_1", "属性表达式不正确，只能选取一个对象的属性:{0}", new Object[] {this.toString()}));
                }
            } else {
                s.append(seg.value);
            }
        }
        return s.toString();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(s_len + p_len);
        for (Seg seg : segs) {
            s.append(seg.value);
        }
        return s.toString();
    }

}
