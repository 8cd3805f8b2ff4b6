// Stand-in for the tunnel kit's address delegate (com.dianping.nvtunnelkit): no address
// selection here; the type only.
package com.dianping.nvtunnelkit.kit;

public interface AddressDelegate {
}
