/*
 * Holds the result of one whole test run: its name, source file name, start time, pass and
 * soft-fail flags, free-form metadata and parameters, and its child results. The child list is
 * kept by the BATBaseElement superclass, and this class narrows it to a list of objects.
 */
package com.garletia.bat.dw.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BATTestResult extends BATBaseElement<Object> {

    private String kind;
    private String name;
    private Boolean pass;
    private String fileName;
    private Date startDate;
    /**
     * Both maps are created here and have no setters, so they are never null and callers fill them
     * through the live map that the getters return.
     */
    private Map<String, Object> metadata = new HashMap<>();
    private Map<String, Object> parameters = new HashMap<>();

    //Allows for a failure without the test to be stopped 
    private Boolean softFail = false;

    public Boolean getSoftFail() {
        return softFail;
    }

    public void setSoftFail(Boolean softFail) {
        this.softFail = softFail;
    }

    public BATTestResult () {
        this.kind="TEST";
        this.pass=false;
    }

    public String getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The cast succeeds for values stored through setResult below, which only accepts an
     * ArrayList.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Object> getResult() {
        return (ArrayList<Object>) super.getResult();
    }
    
    public void setResult(ArrayList<Object> children) {
        super.setResult(children);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Boolean getPass() {
        return this.pass;
    }
    public void setPass(Boolean value) {
        this.pass = value;
    }


    
}
