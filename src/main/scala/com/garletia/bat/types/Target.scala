/*
 * Holds a target's name, id and transport, with an optional organization id that defaults to None.
 */
package com.garletia.bat.types

case class Target(name:String,id:String,organizationId:Option[String]=None,transport:String)
