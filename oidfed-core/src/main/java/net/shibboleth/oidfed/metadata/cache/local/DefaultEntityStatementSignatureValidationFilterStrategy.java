/*
 * Filters entity statements by signature: apply returns the statement unchanged when its JWT
 * validates and null otherwise, so a null result means the statement is dropped. The check itself
 * is the inherited validateJwt; this class only supplies the JWT, criteria built from the
 * statement, and the statement subject as the entity ID.
 */
package net.shibboleth.oidfed.metadata.cache.local;

import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.metadata.filter.MetadataFilterContext;
import net.shibboleth.oidfed.metadata.EntityStatement;
import net.shibboleth.oidfed.metadata.cache.AbstractTrustEngineSignatureValidationComponent;
import net.shibboleth.oidfed.metadata.cache.SubjectEntityStatementCriterion;
import net.shibboleth.shared.annotation.constraint.ThreadSafeAfterInit;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.slf4j.Logger;

@ThreadSafeAfterInit
public class DefaultEntityStatementSignatureValidationFilterStrategy
        extends AbstractTrustEngineSignatureValidationComponent
        implements BiFunction<EntityStatement<?>, MetadataFilterContext, EntityStatement<?>> {

    /** Class logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(DefaultEntityStatementSignatureValidationFilterStrategy.class);

    @Nullable @Override public EntityStatement<?> apply(@Nullable final EntityStatement<?> entityStatement,
                                                       @Nullable final MetadataFilterContext filterContext) {
        checkComponentActive();
        // A null statement goes straight back as null without reaching validation.
        if (entityStatement == null) {
            return null;
        }
        final String entityId = entityStatement.getSubject();
        log.trace("Starting signature validation of entity statement for {}", entityId);
        // The criteria wrap the whole statement in a SubjectEntityStatementCriterion, giving
        // validateJwt access to more than the raw JWT.
        final CriteriaSet criteria = new CriteriaSet(new SubjectEntityStatementCriterion(entityStatement));
        if (validateJwt(entityStatement.getJwt(), criteria, entityId)) {
            return entityStatement;
        } else {
            return null;
        }
    }

}
