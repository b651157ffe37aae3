/*
 * Describes one privacy column: the result Field whose alias PrivacyDataRow matches, a key alias,
 * and the multi-language and GLang flags that decide how PrivacyDataRow.get(i) resolves the value.
 */
package kd.bos.orm.query.privacy;

import kd.bos.algo.Field;

public class TempField{

    private String pkAlias;
    Field filed;

    private boolean isMultiLang;

    private boolean isGLproperty;

    public String getPkAlias() {
        return pkAlias;
    }

    public void setPkAlias(String pkAlias) {
        this.pkAlias = pkAlias;
    }

    public Field getFiled() {
        return filed;
    }

    public void setFiled(Field filed) {
        this.filed = filed;
    }

    public boolean isMultiLang() {
        return isMultiLang;
    }

    public void setMultiLang(boolean multiLang) {
        isMultiLang = multiLang;
    }

    public boolean isGLproperty() {
        return isGLproperty;
    }

    public void setGLproperty(boolean GLproperty) {
        isGLproperty = GLproperty;
    }
}
