// Stand-in for the tunnel kit's core adapter (com.dianping.nvtunnelkit): it starts no tunnel; it
// keeps the transmitter that the adapter's subclass hands it.
package com.dianping.nvtunnelkit.kit;

public abstract class NvTunnelCoreBaseAdapter<C, R, S, SP, RP> {
    private BaseTransmitter<C, R, S, SP, RP> transmitter;

    public interface HolderDelegate<SP, R> {
        SP newHolder(R request);
    }

    /**
     * The kit starts the tunnel's connections here; there are none to start in this stand-in.
     */
    protected void setUpTunnelAndTransmitter(Transmitter<C, SP, RP> tunnel, HolderDelegate<SP, R> holderDelegate) {
    }

    protected void setTransmitter(BaseTransmitter<C, R, S, SP, RP> transmitter) {
        this.transmitter = transmitter;
    }

    public BaseTransmitter<C, R, S, SP, RP> getTransmitter() {
        return transmitter;
    }
}
