// Stand-in for the tunnel kit's packer contract (com.dianping.nvtunnelkit): the kit itself is not
// rebuilt here; only the members that the TN codec calls.
package com.dianping.nvtunnelkit.codec;

/**
 * Turns requests R into send packages SP, per connection C.
 */
public interface Packer<C, R, SP> {

    void onCreate(C connection);

    void onDestroy(C connection);

    SP pack(C connection, R request) throws Exception;

    interface Generator<C, R, SP> {
        Packer<C, R, SP> generate();
    }
}
