// Stand-in for the hosting runtime's plug-in annotations (the runtime is the maker's and not served):
// it marks the plug-in's classes for the runtime that loads them and does nothing by itself.
package org.mule.runtime.extension.api.annotation.execution;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.mule.runtime.api.meta.model.operation.ExecutionType;

@Retention(RetentionPolicy.RUNTIME)
public @interface Execution {
  ExecutionType value();
}
