/*
 * Mutable bean for one account, with credentials, role names and status; each setter stores the
 * reference it is given, so roles may be null or shared with the caller.
 */
package inc.yukawa.chain.security.domain;

import java.util.Set;

/**
 * A user's account: credentials, roles and status.
 */
public class Account {

    private Credentials credentials;
    private Set<String> roles;
    /**
     * Free text; the tests use "active" and "locked", and null where an edit leaves the status
     * out.
     */
    private String status;

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
