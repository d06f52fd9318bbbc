package net.shibboleth.oidfed.metadata.cache;

import java.io.Serializable;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidfed.metadata.BaseJWTWrapper;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;

/**
 * A cache entry holding a statement fetched for an entity, or none when the fetch failed, with the expiration that
 * applies in either case.
 *
 * @param <T> type of the statement
 */
public abstract class BaseExpirableStatementContainer<T extends BaseJWTWrapper<?>> implements Serializable {

    /** Serialization ID. */
    private static final long serialVersionUID = -2434522378735870962L;

    /** Expiration of the entry when it holds a statement. */
    @Nonnull private final Instant validExpiration;

    /** The statement, null when the fetch failed. */
    @Nullable private final T statement;

    /** Expiration of the entry when it holds no statement. */
    @Nonnull private final Instant invalidExpiration;

    /**
     * Constructor.
     *
     * @param validExpirationInstant expiration of the entry when it holds a statement
     * @param value the statement, null when the fetch failed
     * @param invalidExpirationInstant expiration of the entry when it holds no statement
     */
    protected BaseExpirableStatementContainer(@Nonnull final Instant validExpirationInstant,
            @Nullable final T value, @Nonnull final Instant invalidExpirationInstant) {
        validExpiration = Constraint.isNotNull(validExpirationInstant, "Valid expiration cannot be null");
        statement = value;
        invalidExpiration = Constraint.isNotNull(invalidExpirationInstant, "Invalid expiration cannot be null");
    }

    /**
     * Get the statement.
     *
     * @return the statement, null when the fetch failed
     */
    @Nullable public T getStatement() {
        return statement;
    }

    /**
     * Get the expiration of the entry when it holds a statement.
     *
     * @return the expiration
     */
    @Nonnull public Instant getValidExpirationInstant() {
        return validExpiration;
    }

    /**
     * Get the expiration of the entry when it holds no statement.
     *
     * @return the expiration
     */
    @Nonnull public Instant getInvalidExpirationInstant() {
        return invalidExpiration;
    }

    /**
     * Get the entity ID the statement was fetched for.
     *
     * @return the entity ID
     */
    @Nonnull @NotEmpty public abstract String getEntityId();
}
