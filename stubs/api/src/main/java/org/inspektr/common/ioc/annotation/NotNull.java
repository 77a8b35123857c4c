/*
 * Stand-in for the Inspektr annotation (outside code not served here, see README): marks a field
 * that must be set. The CAS server web app carries the real one.
 */
package org.inspektr.common.ioc.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NotNull {
}
