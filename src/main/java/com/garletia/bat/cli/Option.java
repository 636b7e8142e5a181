/*
 * Names the options the wrapper recognises, each flagged for whether the wrapper strips it from
 * the tool's arguments and whether it requires a "=value".
 */
package com.garletia.bat.cli;

public enum Option {
  /**
   * Only BAT_VERSION is wrapper-only and takes a value; VERSION and UPDATE are bare flags left in
   * the arguments.
   */
  BAT_VERSION("bat-version", true, true), VERSION("version", false, false), UPDATE("update", false, false);

  private final boolean wrapperOnly;
  private final boolean hasArgument;
  private final String value;

  Option(String value, boolean wrapperOnly, boolean hasArgument) {
    this.wrapperOnly = wrapperOnly;
    this.hasArgument = hasArgument;
    this.value = value;
  }

  public boolean isWrapperOnly() {
    return wrapperOnly;
  }

  public boolean hasArgument() {
    return hasArgument;
  }

  public String value() {
    return value;
  }

  /**
   * Matches the exact, case-sensitive name without dashes; anything else returns null, meaning not
   * a wrapper option.
   */
  public static Option option(String s) {
    switch (s) {
      case "bat-version":
        return BAT_VERSION;
      case "version":
        return VERSION;
      case "update":
        return UPDATE;
      default:
        return null;
    }
  }
}
