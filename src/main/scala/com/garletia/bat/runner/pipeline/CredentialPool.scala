package com.garletia.bat.runner.pipeline

import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}

/**
  * Pure helpers for the multi-credential pool. A pool is a JSON array of alias-keyed credential
  * objects (e.g. `[{"username":...},{"username":...}]`). A virtual user runs the
  * whole script with the alias bindings of `pool[globalIndex % pool.size]`, so threads spread evenly
  * and the same index always selects the same credential.
  */
object CredentialPool {

  private val mapper = new ObjectMapper().registerModule(DefaultScalaModule)
  private val poolType = new TypeReference[java.util.List[java.util.Map[String, String]]] {}

  /** Parses a pool JSON array into an ordered sequence of alias-keyed credential maps. Fails fast on
    * malformed JSON or an empty array. */
  def parse(json: String): IndexedSeq[Map[String, String]] =
    Try(mapper.readValue[java.util.List[java.util.Map[String, String]]](json, poolType)) match {
      case Success(list) =>
        val parsed = list.asScala.iterator.map(_.asScala.toMap).toIndexedSeq
        require(parsed.nonEmpty, "Credential pool is empty — a performance run needs at least one credential")
        parsed
      case Failure(e) =>
        // Wrapping the parse error keeps the Jackson cause while throwing
        // IllegalArgumentException, the same type require throws for an empty array.
        throw new IllegalArgumentException(
            s"Credential pool is not a JSON array of alias-keyed objects: ${e.getMessage}", e)
    }

  /** The credential map a virtual user with `globalIndex` binds for the whole run. Any two users
    * sharing an index use the same credential. */
  def select(pool: IndexedSeq[Map[String, String]], globalIndex: Long): Map[String, String] = {
    require(pool.nonEmpty, "Cannot select from an empty credential pool")
    // A negative index would give a negative remainder, e.g. -1 % 3 = -1, and fail the lookup.
    require(globalIndex >= 0, s"Virtual-user index must be non-negative, got $globalIndex")
    // Example: with 3 credentials, index 7 picks 7 % 3 = 1, the second one. The remainder is below
    // pool.length, so toInt cannot overflow.
    pool((globalIndex % pool.length).toInt)
  }

  /** Obfuscation-mask values for the distinct secrets, keyed by an opaque index (`__pool_mask_<i>`).
    * Deriving the key from the value — not the field name — means secrets that share a field name
    * across accounts (e.g. two `username`s) are each masked. Singles are included alongside the pool. */
  def obfuscationValues(singles: Map[String, String], pool: IndexedSeq[Map[String, String]]): Map[String, String] = {
    // A value repeated across singles or accounts gets one mask key, not several.
    val allValues = (singles.values.toSeq ++ pool.flatMap(_.values)).distinct
    allValues.iterator.zipWithIndex.map { case (value, i) => s"__pool_mask_$i" -> value }.toMap
  }
}
