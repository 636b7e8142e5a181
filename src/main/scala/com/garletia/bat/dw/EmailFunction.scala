/*
 * Provides a DataWeave native module named "email" with one function, GetEndpointMail, which looks
 * up the EmailProvider custom service on each call and returns its endpoint mail as a string, or
 * null otherwise.
 */
package com.garletia.bat.dw

import com.garletia.bat.dw.email.EmailProvider
import org.mule.weave.v2.core.functions.EmptyFunctionValue
import org.mule.weave.v2.model.EvaluationContext
import org.mule.weave.v2.model.values.{FunctionValue, NativeValueProvider, NullValue, StringValue, Value}

class EmailFunction extends NativeValueProvider{
  override def name(): String = "email"

  private def getEndpointMail: EmptyFunctionValue = new EmptyFunctionValue {
    override def doExecute(ctx: EvaluationContext): Value[_] = {
      val maybeProvider = ctx.serviceManager.lookupCustomService(classOf[EmailProvider])
      // A missing provider service and a provider returning None both produce NullValue rather
      // than an error.
      maybeProvider.flatMap(_.getEndpointMail()) match {
        case Some(value) => StringValue(value)
        case None => NullValue
      }
    }
  }

  override def getNativeFunction(name: String): Option[FunctionValue] = functions.get(name)

  private val functions: Map[String, FunctionValue] = Map("GetEndpointMail" -> getEndpointMail)

}
