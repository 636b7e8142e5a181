/*
 * Thin wrappers that run a block inside a mulesoft Transaction: transaction for side effects, and
 * TransactionHelper.runInTransaction when a result is returned.
 */
package com.garletia.bat.common

import java.util.function.Supplier
import mulesoft.transaction.Transaction

object transaction {

  def apply(body: => Unit): Unit = {
    Transaction.runInTransaction(_ => body)
  }
}

object TransactionHelper {
  def runInTransaction[A](function: => A): A = {
    Transaction.invokeInTransaction(new Supplier[A] {
      override def get(): A = function
    })
  }
}
