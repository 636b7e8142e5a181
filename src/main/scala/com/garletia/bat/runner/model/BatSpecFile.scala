/*
 * Names one test file, with a soft-fail flag. validate rejects a null or empty name, and
 * ensureExists also loads the file through the runner.
 */
package com.garletia.bat.runner.model

import java.io.InputStream
import com.fasterxml.jackson.annotation.JsonIgnore
import com.garletia.bat.runner.compiler.ContextRunner

case class BatSpecFile(var file: String, var softFail: Boolean = false) {

  @JsonIgnore
  def inputStream(contextRunner: ContextRunner): InputStream = {
    contextRunner.getResourceAsStream(file)
  }

  def ensureExists(contextRunner: ContextRunner): Unit = {
    validate()
    val stream = inputStream(contextRunner)
    if (stream == null) {
      throw new IllegalArgumentException(s"Test file `$file` not found.")
    }
    // The stream is opened only to test that the file is there, so it is closed at once.
    stream.close()
  }

  def validate(): Unit = {
    if (file == null || file.isEmpty) {
      throw new IllegalArgumentException("Invalid bat.yaml: file is not defined.")
    }
  }
}
