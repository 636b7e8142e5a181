/*
 * Registers a "csm" native module whose single function, ResolveSecret, evaluates its string
 * argument and asks a CSMSecretsProvider from the evaluation context's service manager to resolve
 * it, returning the secret as a string value.
 */
package com.garletia.bat.dw

import com.garletia.bat.dw.csm.CSMSecretsProvider
import org.mule.weave.v2.core.functions.UnaryFunctionValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.types.StringType
import org.mule.weave.v2.model.values.{FunctionValue, NativeValueProvider, NullValue, StringValue, Value}

class CSMSecretFunction extends NativeValueProvider {

  override def name(): String = "csm"

  // Resolves a secret alias through the registered CSM provider; null when no provider or no secret is found
  private def resolveSecret = new UnaryFunctionValue {
    override val rightParamName: String = "alias"
    // Declares the argument type as String, which is why doExecute receives a CharSequence value.
    override val R: StringType.type = StringType

    override def doExecute(alias: Value[CharSequence])(implicit ctx: EvaluationContext): Value[_] = {
      // Materializing forces the argument into a concrete value before toString turns it into the
      // provider key.
      val aliasValue = alias.materialize.evaluate

      val secretProviderService = ctx.serviceManager.lookupCustomService(classOf[CSMSecretsProvider])

      // flatMap chains the service lookup and the secret lookup, so a None from either step falls
      // through to getOrElse.
      secretProviderService.flatMap(provider => provider.resolveSecret(aliasValue.toString).map(StringValue(_)))
        .getOrElse(NullValue)
    }
  }

  private val functions: Map[String, FunctionValue] = Map(
    "ResolveSecret" -> resolveSecret
  )

  override def getNativeFunction(name: String): Option[FunctionValue] = functions.get(name)
}
