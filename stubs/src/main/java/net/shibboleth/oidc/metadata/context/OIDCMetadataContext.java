/* Stand-in for the host's library: the registered client's information within a request. */
package net.shibboleth.oidc.metadata.context;

import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import javax.annotation.Nullable;

import org.opensaml.messaging.context.BaseContext;

/** Holds the information of the client a request is about. */
public class OIDCMetadataContext extends BaseContext {

    /** The client's information. */
    @Nullable private OIDCClientInformation clientInformation;

    /**
     * Get the client's information.
     *
     * @return the information
     */
    @Nullable public OIDCClientInformation getClientInformation() {
        return clientInformation;
    }

    /**
     * Set the client's information.
     *
     * @param information the information
     */
    public void setClientInformation(@Nullable final OIDCClientInformation information) {
        clientInformation = information;
    }
}
