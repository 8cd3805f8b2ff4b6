// Stand-in for the encrypted tunnel's Encrypt (com.dianping.nvnetwork.tunnel): only the
// SecureProtocolData type that the compress-mock callback names.
package com.dianping.nvnetwork.tunnel;

public class Encrypt {

    public static class SecureProtocolData {
    }
}
