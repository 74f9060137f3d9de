/*
 * Rewrites outgoing WebSocket upgrade requests on a Netty channel before they are sent. As an
 * outbound handler it sees each write, re-sets five handshake headers under capitalized names when
 * the message is an HTTP upgrade request, and passes the message on.
 */
package com.dalroza.spring.cloud.stream.binders.websocket.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;

public class WebSocketHeaderHandler extends ChannelOutboundHandlerAdapter {
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof HttpRequest request) {
            HttpHeaders headers = request.headers();
            // Both checks ignore case, so "upgrade" and "websocket" also match; a request lacking
            // either header is left untouched.
            if ("Upgrade".equalsIgnoreCase(headers.get(HttpHeaderNames.CONNECTION)) &&
                "WebSocket".equalsIgnoreCase(headers.get(HttpHeaderNames.UPGRADE))) {

                // Re-set the handshake headers under their capitalized names
                headers.set("Sec-WebSocket-Key", headers.get(HttpHeaderNames.SEC_WEBSOCKET_KEY));
                headers.set("Sec-WebSocket-Version", headers.get(HttpHeaderNames.SEC_WEBSOCKET_VERSION));
                headers.set("Upgrade", headers.get(HttpHeaderNames.UPGRADE));
                headers.set("Connection", headers.get(HttpHeaderNames.CONNECTION));
                headers.set("Host", headers.get(HttpHeaderNames.HOST));
            }
        }
        // Every message, changed or not, goes down the pipeline with its original promise, so the
        // write still completes.
        super.write(ctx, msg, promise);
    }
}
