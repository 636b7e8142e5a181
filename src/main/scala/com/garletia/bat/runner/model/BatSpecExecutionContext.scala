/*
 * Bundles what a spec run needs: the runner for loading resources, the secrets to expose, a debug
 * flag and optional extra context values.
 */
package com.garletia.bat.runner.model

import com.garletia.bat.runner.compiler.ContextRunner

case class BatSpecExecutionContext(
                                    contextRunner: ContextRunner,
                                    secrets: Map[String, BatSecret] = Map(),
                                    weaveDebug: Boolean = false,
                                    extraContext: Option[Map[String, Object]] = None
                                  )
