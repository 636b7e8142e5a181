/*
 * Records a sequence step: its name, its pass and soft-fail flags, and an ordered list of child
 * results held as plain objects.
 */
package com.garletia.bat.dw.dao;

import java.util.ArrayList;

public class BATSequenceStep {

    private String kind;
    private String name;
    private Boolean pass;

    //Allows for a failure without the test to be stopped 
    private Boolean softFail = false;

    /**
     * Stays null, not empty, until setResult is called, so readers must check it before iterating.
     */
    private ArrayList<Object> result = null;

    public Boolean getSoftFail() {
        return softFail;
    }

    public void setSoftFail(Boolean softFail) {
        this.softFail = softFail;
    }
    
    /**
     * Kind is fixed to SEQUENCE here and has no setter, and pass starts false so an unfinished
     * sequence reads as failed.
     */
    public BATSequenceStep () {
        this.kind="SEQUENCE";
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
