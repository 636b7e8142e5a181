/*
 * Manages this machine's worker registration for each credentials profile, keeping target id, name
 * and organization id in Settings under keys prefixed by the profile name. Registration creates a
 * target through CLIXAPI using a machine id stored once under a key shared by all profiles.
 * getCurrentWorker registers on demand when no target id is stored, and ensureCurrentWorker turns
 * a missing result into an exception. Unregistering only deletes the local keys.
 */
package com.garletia.bat.commands

import java.util.UUID

import com.garletia.bat.CLIArguments
import com.garletia.bat._
import com.garletia.bat.types.CurrentWorker

object BatWorkerCommands {

  def registerWorker(cfg: CLIArguments): Unit = {
    val profile        = cfg.ensureCredentialsProfile()
    val organizationId = profile.ensureOrganization()
    // Reuse the stored machine id, generating and persisting one on first use
    val machineId =
      Settings.read(s"machine.id") match {
        case Some(value) => value
        case None =>
          Settings.write(s"machine.id", UUID.randomUUID().toString)
          // Reads back the value just written instead of reusing the generated UUID; the .get
          // throws if the write did not persist.
          Settings.read(s"machine.id").get
      }

    // The target name comes from cfg.name, and the keys below are scoped by profile name, so a
    // profile "dev" gives dev.target.id.
    val targetId = CLIXAPI.createDumbTarget(cfg, organizationId, cfg.name, machineId)
    Settings.write(s"${profile.name}.target.id", targetId)
    Settings.write(s"${profile.name}.target.name", cfg.name)
    Settings.write(s"${profile.name}.target.organizationId", organizationId)

    CLILogger.logInfo(s"worker:")
    CLILogger.logInfo(s"  targetId: ${targetId}")
    CLILogger.logInfo(s"  targetName: ${cfg.name}")
    CLILogger.logInfo(s"  machineId: ${machineId}")
    CLILogger.logInfo(s"  profile: ${profile.name}")
    CLILogger.logInfo(s"  organizationId: ${organizationId}")
  }

  def printWorker(cfg: CLIArguments): Unit = {
    val target = ensureCurrentWorker(cfg)
    CLILogger.logInfo(target.targetId)
  }

  def unregisterWorker(cfg: CLIArguments): Unit = {
    val profile = cfg.ensureCredentialsProfile()
    // Checked without getCurrentWorker, which would register a new target when none is stored.
    if (Settings.read(s"${profile.name}.target.id").isEmpty)
      throw new Exception(s"This machine is doesn't have a registered worker for the profile `${profile.name}`.")
    Settings.delete(s"${profile.name}.target.id")
    Settings.delete(s"${profile.name}.target.name")
    Settings.delete(s"${profile.name}.target.organizationId")
  }

  def getCurrentWorker(cfg: CLIArguments): Option[CurrentWorker] = {
    val profile = cfg.ensureCredentialsProfile()
    if (Settings.read(s"${profile.name}.target.id").isEmpty) {
      registerWorker(cfg)
    }
    // Checked again after the registration attempt, so None is returned only if registerWorker
    // left no target id behind.
    if (Settings.read(s"${profile.name}.target.id").isEmpty)
      None
    else
      // Each .get throws if a target id exists but its organization or name key is missing.
      Some(
        CurrentWorker(
          Settings.read(s"${profile.name}.target.organizationId").get,
          Settings.read(s"${profile.name}.target.id").get,
          Settings.read(s"${profile.name}.target.name").get
        ))
  }

  def ensureCurrentWorker(cfg: CLIArguments): CurrentWorker = {
    val worker = getCurrentWorker(cfg)
    if (worker.isEmpty) {
      throw new Exception(
        s"This machine is doesn't have a registered worker for the profile `${cfg.ensureCredentialsProfile().name}`.")
    }
    worker.get
  }

}
