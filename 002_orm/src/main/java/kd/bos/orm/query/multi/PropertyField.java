/*
 * Represents one selected property of an ORM query and renders it as a SQL select item. The
 * constructors parse text of the form "path.name [as] alias" into a lowercased object path, a bare
 * name and an alias, which defaults to the full name. Callers then set the column, table alias,
 * property metadata and multilingual flag before calling toSelectField. That method resolves the
 * table alias through QContext, adds encryption or privacy column suffixes, wraps multilingual
 * text columns in a fallback to the main-table column, and adds a quoted alias that may be
 * shortened. When the field is an expression, rendering is delegated to PropertySegExpress, which
 * calls back into the bound fields.
 */
package kd.bos.orm.query.multi;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.QContext;

public class PropertyField {

    /**
     * Sentinel column name: when field equals this value, toSelectField0 emits a literal NULL
     * instead of a column reference.
     */
    public static final String as_null_field = "__NULL_FIELD";

    /** 属性全名，带上实体名称，比如"customer.group.name"或"bsed_church.customer.group.name" */
    private String fullObjectName;

    /** 属性名称 */
    private String name;
    /** 数据库字段名称 */
    private String field;
    /** 查询出来后起的属性别名 */
    private String alias;
    /** 表别名 */
    private String entityAlias;
    /** 运算表达式信息 */
    private PropertySegExpress propertySegExpress;
    /** 该字段是否多语言字段 */
    private boolean multiLangProperty;
    /** 是否多语基础字段，即实体内是否配置了对应的文本字段 */
    private AtomicBoolean glField = null;

    /**
     * Together with peropertyType, this metadata drives the suffix choice and the multilingual
     * main-table lookup in isGLField; nothing here requires it to be set.
     */
    private IDataEntityType entityType;
    private IDataEntityProperty peropertyType;

    private EntityItemProperty propertyItem;

    /**
     * The alias is the text after the first space, with a leading "as " (any case) removed.
     * Example: "t.customer.name as cname" gives name "t.customer.name" and alias "cname"; the dot
     * split below then gives fullObjectName "t.customer" and name "name".
     */
    public PropertyField(String peropertyExpress) {
        peropertyExpress = peropertyExpress.trim();
        int blank = peropertyExpress.indexOf(' ');
        if (blank == -1) {
            // 没别名
            this.name = peropertyExpress;
        } else {
            this.name = peropertyExpress.substring(0, blank);
            this.alias = peropertyExpress.substring(blank + 1).trim();
            if (this.alias.toLowerCase(Locale.ENGLISH).startsWith("as ")) {
                this.alias = this.alias.substring(3).trim();
            }
        }
        // Only the last dot splits the path, so the object path keeps all earlier segments. Only
        // the path is lowercased; the bare name keeps its case.
        int dot = name.lastIndexOf('.');
        if (dot != -1) {
            fullObjectName = name.substring(0, dot).toLowerCase();
            name = name.substring(dot + 1);
        }
        init();
    }

    public PropertyField(String fullObjectName, String name, String alias) {
        this.fullObjectName = fullObjectName == null ? null : fullObjectName.toLowerCase();
        this.name = name;
        this.alias = alias;
        init();
    }

    /**
     * Runs after both constructors so that fullObjectName is never null afterwards and an empty
     * alias falls back to the full name. Example: "customer.group.name" with no alias gives the
     * alias "customer.group.name".
     */
    private void init() {
        if (fullObjectName == null)
            fullObjectName = "";
        if (this.alias == null || this.alias.length() == 0) {
            this.alias = this.name;
            if (fullObjectName.length() > 0) {
                this.alias = fullObjectName + '.' + this.alias;
            }
        }
    }

    public String getFullObjectName() {
        return fullObjectName;
    }

    public void setFullObjectName(String fullObjectName) {
        this.fullObjectName = fullObjectName == null ? null : fullObjectName.toLowerCase();
    }

    /**
     * 属性全名，带上实体名称，比如"customer.group.name"或"bsed_church.customer.group.name"
     * 
     * @return
     */
    public String getFullName() {
        // Rebuilds "path.name" from the lowercased path, so the result can differ in case from the
        // original text.
        if (this.fullObjectName != null && this.fullObjectName.length() > 0) {
            return new StringBuilder(this.fullObjectName.length() + this.name.length() + 1).append(this.fullObjectName).append('.').append(this.name)
                .toString();
        } else {
            return name;
        }
    }

    /**
     * 属性父对象名称，带上实体名称，比如"customer.group"或"bsed_church.customer"
     * 
     * @return
     */
    public String getParentFullObjectName() {
        // Drops only the first path segment. Example: "bsed_church.customer.group" becomes
        // "customer.group". A single-segment path such as "customer" is returned unchanged.
        if (this.fullObjectName != null && this.fullObjectName.length() > 0) {
            int dot = this.fullObjectName.indexOf('.');
            if (dot != -1) {
                return this.fullObjectName.substring(dot + 1);
            }
        }
        return this.fullObjectName;
    }

    /**
     * 是否可以忽略主表与文本表的连接。
     * 
     * @return
     */
    public boolean canIgnoreJoinMainTable() {
        // True only for a multilingual property that has no matching stored column on the main
        // entity; in that case there is no fallback column to join for.
        if (multiLangProperty) {
            return !isGLField();
        }
        return false;
    }

    /**
     * 属性父对象名称，带上实体名称，比如"customer.name"或"bsed_church.customer.name"
     * 
     * @return
     */
    public String getParentFullName() {
        // Drops the first path segment and appends the name. Example: path "bsed_church.customer"
        // with name "name" gives "customer.name". With a single-segment path the bare name alone
        // is returned. PropertySegExpress.replaceWhenOneProperty stores this value in its property
        // segments.
        if (this.fullObjectName != null && this.fullObjectName.length() > 0) {
            int dot = this.fullObjectName.indexOf('.');
            if (dot != -1) {
                return this.fullObjectName.substring(dot + 1) + '.' + name;
            }
        }
        return this.name;
    }

    /**
     * 属性名称
     * 
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Rejects null or empty columns with a localized message that names the property, so a field
     * that has been set is always non-empty.
     */
    public void setField(String field) {
        if (field == null || field.length() == 0) {
            throw new IllegalArgumentException(BosRes.get("bos-ormengine", "PropertyField_0", "{0}字段不能为空.", new Object[]{name}));
        }
        this.field = field;
    }

    /**
     * 数据库字段名称
     * 
     * @return
     */
    public String getField() {
        return field;
    }

    /**
     * 查询出来后起的属性别名
     * 
     * @return
     */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * 表别名
     * 
     * @return
     */
    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public IDataEntityProperty getPeropertyType() {
        return peropertyType;
    }

    public void setPeropertyType(IDataEntityProperty peropertyType) {
        this.peropertyType = peropertyType;
    }

    public IDataEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(IDataEntityType entityType) {
        this.entityType = entityType;
    }

    public boolean isSameWith(PropertyField other) {
        // Compares both name and object path without regard to case. The alias and the bound
        // column are ignored.
        if (other.name.equalsIgnoreCase(this.name) && other.fullObjectName.equalsIgnoreCase(this.fullObjectName)) {
            return true;
        }
        return false;
    }

    /**
     * propertyTrans is called with the bare name, not the full path, and the returned field's
     * column is used without any table alias. The alias is written as a double-quoted identifier.
     */
    public String toSingleTableSelectField(boolean alias, Function<String/* fullPropertyName */, PropertyField> propertyTrans) {
        if (isExpress()) {
            if (alias) {
                return new StringBuilder().append(propertySegExpress.toSingleTableString(alias, propertyTrans)).append(' ').append('"').append(this.alias)
                    .append('"').toString();
            } else {
                return propertySegExpress.toSingleTableString(alias, propertyTrans);
            }
        } else {
            PropertyField pf = propertyTrans.apply(name);
            if (alias) {
                return new StringBuilder().append(pf.field).append(' ').append('"').append(this.alias).append('"').toString();
            } else {
                return pf.field;
            }
        }
    }

    public String toSelectField(boolean withAlias, QContext ctx) {
        return toSelectField(withAlias, ctx, false);
    }

    public String toSelectField(boolean withAlias, boolean newWhenSame, QContext ctx) {
        return toSelectField0(withAlias, ctx, false, newWhenSame);
    }

    public String toSelectField(boolean withAlias, QContext ctx, boolean ignoreGL) {
        return toSelectField0(withAlias, ctx, ignoreGL, false);
    }

    /**
     * The three public overloads all end here. newWhenSame only affects how the alias is
     * generated.
     */
    private String toSelectField0(boolean withAlias, QContext ctx, boolean ignoreGL, boolean newWhenSame) {
        if (as_null_field.equals(this.field)) {
            if (withAlias) {
                // The shortened alias is built from the property name here, whereas the normal
                // path below builds it from the rendered expression.
                return "NULL " + genShortAlias(name, newWhenSame);
            } else {
                return "NULL";
            }
        }
        StringBuilder selectField = new StringBuilder(64);
        if (isExpress()) {
            String rootObjName;
            // The root object is the first segment of the path. PropertySegExpress.toString
            // prefixes it to each segment to find the bound fields.
            int dot = fullObjectName.indexOf('.');
            if (dot == -1) {
                rootObjName = fullObjectName;
            } else {
                rootObjName = fullObjectName.substring(0, dot);
            }
            selectField.append(propertySegExpress.toString(rootObjName, ctx, ignoreGL));
        } else {
            selectField.append(ctx.getSimpleEntityAlias(entityAlias)).append('.').append(field);
            // A nonzero privacy type takes precedence over encryption, so a column is given only
            // one suffix: "_pr" or "_enp".
            if (peropertyType instanceof ISimpleProperty && ((ISimpleProperty)peropertyType).getPrivacyType() != 0) {
                selectField.append("_pr");
            } else if (peropertyType instanceof ISimpleProperty && ((ISimpleProperty)peropertyType).isEncrypt()) {
                selectField.append("_enp");
            }

        }
        // When ignoreGL is true, the raw column is used with no fallback to the main table.
        if (this.multiLangProperty && !ignoreGL) {
            if (isGLField()) {
                String parentEntityAlias = fullObjectName;
                // The fallback column is taken from the table of the property's own object path,
                // using the property type's alias as its column name.
                String glField = ctx.getSimpleEntityAlias(parentEntityAlias) + '.' + peropertyType.getAlias();
                StringBuilder tempSb = new StringBuilder(128);
                boolean _isSimpleProp = peropertyType instanceof ISimpleProperty;
                // The stored values are ciphertext, so blank text is detected by comparing TO_CHAR
                // of the column with the encrypted forms of "" and " ".
                if (_isSimpleProp && ((ISimpleProperty)peropertyType).isEncrypt() && ((ISimpleProperty)peropertyType).getPrivacyType() == 0) {
                    glField = glField + "_enp";
                    tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN ").append(glField).append(" WHEN ").append("TO_CHAR(").append(selectField)
                        .append(")").append(" = '").append(getEncryptedData("")).append("' THEN ").append(glField).append(" WHEN ").append("TO_CHAR(")
                        .append(selectField).append(")").append(" = '").append(getEncryptedData(" ")).append("' THEN ").append(glField).append(" ELSE ")
                        .append(selectField).append(" END");
                } else if (_isSimpleProp && ((ISimpleProperty)peropertyType).getPrivacyType() != 0) {
                    // For privacy columns only NULL triggers the fallback.
                    glField = glField + "_pr";
                    tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN ").append(glField).append(" ELSE ").append(selectField).append(" END");
                } else if (ORMConfiguration.useSingleLang()) {
                    tempSb.append(glField);
                } else {
                    tempSb.append("CASE WHEN ").append(selectField).append(" IS NULL THEN ").append(glField).append(" WHEN ").append(selectField)
                        .append(" = '' THEN ").append(glField).append(" WHEN ").append(selectField).append(" = ' ' THEN ").append(glField).append(" ELSE ")
                        .append(selectField).append(" END");
                }
                // The CASE expression replaces the plain column, so the alias added below is
                // derived from this wrapped text.
                selectField = tempSb;
            }
        }
        if (withAlias) {
            selectField.append(this.genShortAlias(selectField.toString(), newWhenSame));
        }
        return selectField.toString();

    }

    /**
     * 字段是否是多语的文本字段，是非主数据字段
     * 
     * @return
     */
    public boolean isGLField() {
        // The result is cached on first use, so later changes to the metadata are not seen. The
        // AtomicBoolean is created as false and set to true only when a match is found.
        if (glField != null) {
            return glField.get();
        }
        glField = new AtomicBoolean();
        // Needs peropertyType set. The main entity type is the grandparent of the property type,
        // and its property of the same name must exist with neither side marked as ignored by the
        // database.
        IDataEntityType mainDT = peropertyType.getParent().getParent();
        if (mainDT != null) {
            @SuppressWarnings("unchecked")
            ISimpleProperty mainProperty = (ISimpleProperty)mainDT.getProperties().get(name);
            if (mainProperty != null && !(mainProperty.isDbIgnore()) && !(peropertyType.isDbIgnore())) {
                glField.set(true);
                return true;
            }
        }

        return false;
    }

    /**
     * Shared by all instances and keyed by the plaintext. Only "" and " " are encrypted here,
     * which is why the capacity is 2.
     */
    private static Map<String, String> cachedEncryptData = new HashMap<>(2);

    /**
     * 获取指定字符串的加密数据
     *
     * @param text
     * @return
     */
    private String getEncryptedData(String text) {
        if (cachedEncryptData.containsKey(text)) {
            return cachedEncryptData.get(text);
        }
        String v = EncrypterFactory.getEncrypter().encode(text);
        cachedEncryptData.put(text, v);
        return v;
    }

    /**
     * The alias length limit is read once from the system property "orm.field.alias.maxlength" and
     * defaults to 22.
     */
    private static final int maxLength = Integer.getInteger("orm.field.alias.maxlength", 22);

    /**
     * The alias is used when it is within the limit; otherwise the select text itself is used if
     * it is shorter and newWhenSame is false; otherwise a hash name is generated. Example: a
     * 30-character alias with select text "a.fname" gives "a.fname" in quotes, but with
     * newWhenSame true it gives "_F_" followed by the hash.
     */
    private String genShortAlias(String selectField, boolean newWhenSame) {
        if (this.alias.length() <= maxLength) {
            return " \"" + this.alias + '"';
        }
        if (selectField.length() < maxLength && !newWhenSame) {
            return " \"" + selectField + '"';
        }
        int h = selectField.hashCode();
        // Negating Integer.MIN_VALUE overflows back to itself, so that value is mapped to 0 to
        // keep the generated name free of a minus sign.
        if (h == Integer.MIN_VALUE) {
            h = 0;
        } else if (h < 0) {
            h = -h;
        }
        return " \"_F_" + h + '"';
    }

    public boolean isMultiLangProperty() {
        return multiLangProperty;
    }

    public void setMultiLangProperty(boolean multiLangProperty) {
        this.multiLangProperty = multiLangProperty;
    }

    public EntityItemProperty getPropertyItem() {
        return propertyItem;
    }

    public void setPropertyItem(EntityItemProperty propertyItem) {
        this.propertyItem = propertyItem;
    }

    /**
     * Inner fields are marked only by an alias starting with "INNER_", which is case-sensitive.
     */
    public boolean isInnerField() {
        return alias != null && alias.startsWith("INNER_");
    }

    public boolean isExpress() {
        return propertySegExpress != null && propertySegExpress.isExpress();
    }

    public PropertySegExpress getPropertySegExpress() {
        return propertySegExpress;
    }

    public void setPropertySegExpress(PropertySegExpress propertySegExpress) {
        this.propertySegExpress = propertySegExpress;
    }

    /**
     * 获取完整属性字符串
     * @return
     */
    public String getOriginalPropertyString() {
        // Prints the expression text when there is one, otherwise the lowercased path joined to
        // the name.
        StringBuilder s = new StringBuilder(128);
        if (isExpress()) {
            s.append(propertySegExpress);
        } else {
            if (fullObjectName != null && fullObjectName.length() > 0)
                s.append(fullObjectName).append('.');
            s.append(name);
        }
        return s.toString();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(getOriginalPropertyString());
        if (this.alias != null) {
            s.append(' ').append('"').append(this.alias).append('"');
        }
        return s.toString();
    }

}
