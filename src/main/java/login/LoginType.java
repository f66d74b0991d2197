package login;

/**
 * Logical source of the login session.
 */
public enum LoginType {
    /**
     * LoginManager maps these to tracking names. The initial value is WEB.
     */
    CLIENT, CLOUD, WEB
}
