/* Stand-in for the host's library: a documentation-only constraint annotation. */
package net.shibboleth.shared.annotation.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a constraint that callers and implementers keep; it is not checked at run time. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface Live {
}
