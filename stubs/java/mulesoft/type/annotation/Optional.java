// Stand-in for the persistence library's Optional annotation (not served): marks an entity field
// that may be null, so EntityTableProtocol.read does not require it.
package mulesoft.type.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Optional {}
