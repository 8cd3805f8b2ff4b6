// Stand-in for the tunnel kit's tunnel settings (com.dianping.nvtunnelkit): the type only.
package com.dianping.nvtunnelkit.kit;

public class TunnelConfig {
}
