package inc.yukawa.chain.security.domain;

/**
 * A user's login name and password, as the auth service writes them.
 */
public class Credentials {

    private String username;
    private String password;

    /**
     * The no-argument constructor lets Jackson build an instance before its setters fill username
     * and password.
     */
    public Credentials() {
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
