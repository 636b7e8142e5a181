// Stand-in for the script engine's module compiler (the engine is the maker's and not served):
// a module is ready to run once its parsing phases gave it without errors.
package org.mule.weave.v2.interpreted

import org.mule.weave.v2.parser.ast.module.ModuleNode
import org.mule.weave.v2.parser.ast.variables.NameIdentifier
import org.mule.weave.v2.parser.phase.{CompilationException, ModuleParsingPhasesManager, ParsingContext}

trait RuntimeModuleNodeCompiler {
  def compile(nameIdentifier: NameIdentifier, context: ParsingContext): Option[ModuleNode]
}

object RuntimeModuleNodeCompiler {
  def apply(parser: ModuleParsingPhasesManager): RuntimeModuleNodeCompiler = new RuntimeModuleNodeCompiler {
    override def compile(nameIdentifier: NameIdentifier, context: ParsingContext): Option[ModuleNode] =
      parser.scopeCheckModule(nameIdentifier, context).map { result =>
        if (result.hasErrors) throw new CompilationException(result.messages)
        result.getResult().astNode
      }
  }

  /** Asks the parent compiler first (modules it already holds), then compiles with `parser`. */
  def chain(parser: ModuleParsingPhasesManager, parent: RuntimeModuleNodeCompiler, useRuntimePhasesForCompilation: Boolean): RuntimeModuleNodeCompiler = {
    val own = apply(parser)
    new RuntimeModuleNodeCompiler {
      override def compile(nameIdentifier: NameIdentifier, context: ParsingContext): Option[ModuleNode] =
        parent.compile(nameIdentifier, context).orElse(own.compile(nameIdentifier, context))
    }
  }
}
