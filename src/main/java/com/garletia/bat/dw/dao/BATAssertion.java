/*
 * Holds the outcome of one check as a plain mutable bean: a name, whether it passed, the expected
 * and given values and a message. Nothing here compares the two values, so callers set pass
 * themselves.
 */
package com.garletia.bat.dw.dao;

public class BATAssertion {
    public String kind;
    private String name;
    /**
     * Starts false, so an assertion that nobody evaluated reads as failed.
     */
    private Boolean pass = false;
	private Object expectedValue = null;
    private Object givenValue = null;
    private String message;
	

    //Allows for a failure without the test to be stopped 
    private Boolean softFail = false;
    
    
	public Boolean getSoftFail() {
		return softFail;
	}

	public void setSoftFail(Boolean softFail) {
		this.softFail = softFail;
	}

	/**
	 * Sets kind and message to the same default text, and message keeps it until setMessage
	 * replaces it.
	 */
	public BATAssertion () {
    	this.kind = "Assertion";
        this.setMessage("Assertion");

    }
  public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
    public Boolean getPass() {
        return this.pass;
    }
    public void setPass(Boolean value) {
        this.pass = value;
    }
    public Object getExpectedValue() {
        return expectedValue;
    }
    
    public void setExpectedValue(Object expectedValue) {
        this.expectedValue = expectedValue;
    }
    
    public Object getGivenValue() {
        return givenValue;
    }
    
    public void setGivenValue(Object givenValue) {
        this.givenValue = givenValue;
    }

    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message=message;
    }
}
