package com.garletia.bat.dw.dao;

import java.util.ArrayList;

/**
 * Starts failing, with kind fixed to "TEST" because there is no setter for it.
 */
public class BATTestResult {

    private String kind;
    private String name;
    private Boolean pass;
    private ArrayList<Object> result = null;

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

    public ArrayList<Object> getResult() {
        return result;
    }
    
    /**
     * Keeps the given list itself, not a copy. Result stays null until this is called.
     */
    public void setResult(ArrayList<Object> children) {
        this.result=children;
    }

    public Boolean getPass() {
        return this.pass;
    }
    public void setPass(Boolean value) {
        this.pass = value;
    }


    
}
