/*
 * Two blocking Mule operations build a pipeline from the execution string, host and timeout and
 * run it synchronously; one discards the outcome, the other returns it as JSON.
 */
package com.garletia.bat.internal;

import com.garletia.bat.dw.dao.BATTestResult;
import com.garletia.bat.worker.MulePipeline;

import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.param.MediaType;

public class BatOperations {

	@Execution(ExecutionType.BLOCKING)
	public void runInBackground(String executionStr, String host, long executionTimeout) {
		MulePipeline pipeline = new MulePipeline(executionStr, host, executionTimeout);
		pipeline.runSync();
	}

	@MediaType("application/json")
	@Execution(ExecutionType.BLOCKING)
	public BATTestResult runTests(String executionStr, String host, long executionTimeout) {
		MulePipeline pipeline = new MulePipeline(executionStr, host, executionTimeout);
		// getOrElse(null) gives null when the pipeline yields no value; the cast expects any value
		// to be a BATTestResult.
		return (BATTestResult) pipeline.runSync().getOrElse(null);
	}

}
