// Stand-in for the tunnel kit's transmitter contract (com.dianping.nvtunnelkit): the layer that
// sends packages SP and receives packages RP on connections C; the type only.
package com.dianping.nvtunnelkit.kit;

public interface Transmitter<C, SP, RP> {
}
