package inc.yukawa.chain.security.filter;

/**
 * Filter for listing accounts; the account DAOs list every account whatever it holds.
 */
public class AccountFilter {
}
