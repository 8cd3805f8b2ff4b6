package com.dianping.nvnetwork.tn;

import com.dianping.nvnetwork.TNRequest;

import java.nio.ByteBuffer;

/**
 * Turns one TNRequest into the buffer that is sent to the shark server.
 */
interface ProtocolDataGenerator {
    /**
     * 根据请求对象构建并获取发送给sharkServer的ByteBuffer
     *
     * @param request 用户请求
     * @throws Exception 构建异常
     */
    ByteBuffer buildAndGetSharkProtocolData(TNRequest request) throws Exception;
}
