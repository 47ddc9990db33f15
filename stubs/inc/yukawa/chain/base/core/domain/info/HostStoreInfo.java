// Stand-in for the shared framework's HostStoreInfo.
package inc.yukawa.chain.base.core.domain.info;

import java.util.Set;

/**
 * Host, port and store names of one streams instance.
 */
public record HostStoreInfo(String host, int port, Set<String> storeNames) {
}
