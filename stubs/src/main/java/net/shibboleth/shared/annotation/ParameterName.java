/* Stand-in for the host's library: names a constructor parameter for the host's bean wiring. */
package net.shibboleth.shared.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Gives a constructor parameter a name that survives compilation. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParameterName {

    /**
     * The parameter name.
     *
     * @return the name
     */
    String name();
}
