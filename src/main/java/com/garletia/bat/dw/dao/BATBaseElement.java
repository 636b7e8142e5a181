/*
 * Holds one step of a test result as mutable fields with plain getters and setters; nothing is
 * validated and the fields do not depend on each other.
 */
package com.garletia.bat.dw.dao;

/**
 * A step of a test result: its kind, name, prefix (e.g. "SUITE"), pass, softFail and skip flags,
 * and its result.
 */
public class BATBaseElement<T> {

    private String kind;
    private String name;
    private String prefix;
    /**
     * The three flags start as false, but as boxed Booleans they can be set to null, so callers
     * that unbox them must allow for that.
     */
    private Boolean pass = false;
    private Boolean softFail = false;
    private Boolean skip = false;
    /**
     * Typed as Object, so callers cast whatever they stored.
     */
    private Object result;

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Boolean getPass() {
        return pass;
    }

    public void setPass(Boolean pass) {
        this.pass = pass;
    }

    public Boolean getSoftFail() {
        return softFail;
    }

    public void setSoftFail(Boolean softFail) {
        this.softFail = softFail;
    }

    public Boolean getSkip() {
        return skip;
    }

    public void setSkip(Boolean skip) {
        this.skip = skip;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
