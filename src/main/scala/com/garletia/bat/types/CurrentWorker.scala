/*
 * Holds the organization, target id and name of this machine's registered worker.
 */
package com.garletia.bat.types

case class CurrentWorker(
    organizationId : String,
    targetId : String,
    name : String,
)
