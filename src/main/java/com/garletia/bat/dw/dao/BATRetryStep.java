/*
 * Records a step that may run more than once: its name, its result, the list of attempts, the
 * assertions checked and whether it passed. Kind is set to Retry at construction and stays
 * writable through setKind.
 */
package com.garletia.bat.dw.dao;

import java.util.ArrayList;

public class BATRetryStep {

	private String kind;
	private String name;
	private Object result;
	private ArrayList<BATAssertion> assertions;
	private ArrayList<Object> attempts;
	/**
	 * Has no initial value, so pass reads null, not false, until setPass is called.
	 */
	private Boolean pass;

	//Allows for a failure without the test to be stopped 
    private Boolean softFail = false;

	public Boolean getSoftFail() {
		return softFail;
	}

	public void setSoftFail(Boolean softFail) {
		this.softFail = softFail;
	}

	public BATRetryStep () {
		this.setKind("Retry");
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<BATAssertion> getAssertions() {
		return assertions;
	}

	public void setAssertions(ArrayList<BATAssertion> assertions) {
		this.assertions = assertions;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public Boolean getPass() {
		return pass;
	}

	public void setPass(Boolean pass) {
		this.pass = pass;
	}

	/**
	 * Returns the stored list itself, so additions by the caller change this step, and it is null
	 * until setAttempts runs.
	 */
	public ArrayList<Object> getAttempts() {
		return attempts;
	}

	public void setAttempts(ArrayList<Object> attempts) {
		this.attempts = attempts;
	}
    
}
