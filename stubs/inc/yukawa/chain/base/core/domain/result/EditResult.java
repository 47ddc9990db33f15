// Stand-in for the shared framework's EditResult.
package inc.yukawa.chain.base.core.domain.result;

/**
 * Tells which action changed which key of which type.
 */
public record EditResult(String action, Class<?> type, String key) {
}
