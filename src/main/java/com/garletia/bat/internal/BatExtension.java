/*
 * Registers a Mule extension named bat, using the bat XML prefix, whose operations come from
 * BatOperations.
 */
package com.garletia.bat.internal;

import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;

@Xml(prefix = "bat")
@Extension(name = "bat")
@Operations({BatOperations.class})
public class BatExtension {
}
