/*
 * Builds the Netty pipeline for one WebSocket entry whose settings come from a CMap: a server
 * layout when SK_CONN_TYPE is "SERVER" and a client layout otherwise. The constructor reads the
 * settings once and fixes the path and the client URI. initChannel then runs for every new channel
 * and adds an HTTP codec, an aggregator, a protocol handler, the custom decoder and encoder, and
 * finally WebSocketHandler. Every per-channel handler gets the same skMap object, and a failure
 * while building the pipeline is logged rather than thrown.
 */
package com.jalvitor.module.socket.protocol.websk.init;

import com.jalvitor.module.socket.protocol.websk.codec.WebSocketCustomDecoder;
import com.jalvitor.module.socket.protocol.websk.codec.WebSocketCustomEncoder;
import com.jalvitor.module.socket.protocol.websk.handler.WebSocketHandler;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketChannelInitializer extends ChannelInitializer<SocketChannel>{
    private static final Logger logger = LoggerFactory.getLogger(WebSocketChannelInitializer.class);
    private CMap<String,Object> skMap;
    private String skId;
    private String skIp;
    private int skPort;
    private String skDelimitType;
    private String skGroup;
    private int intMaxLength;
    /**
     * Server handshake path and tail of the client URI; it stays "/" unless RELATION_VAL has text.
     */
    private String WebSocketPath = "/";
    /**
     * Read only by the client branch of initChannel.
     */
    private URI uri;

    public WebSocketChannelInitializer(CMap<String,Object> skMap){
        this.skMap = skMap;
        this.skId = skMap.getString("SK_ID");
        this.skIp = skMap.getString("SK_IP");
        this.skPort = skMap.getInt("SK_PORT");
        this.skGroup = skMap.getString("SK_GROUP");

        if(null!=skMap.getString("RELATION_VAL")&&!"".equals(skMap.getString("RELATION_VAL")))
            this.WebSocketPath = skMap.getString("RELATION_VAL");

        // The client URI ends in WebSocketPath, so it is "/" when RELATION_VAL is null or empty.
        this.uri = URI.create("ws://" + skMap.getString("SK_IP") + ":" + skMap.getInt("SK_PORT") + this.WebSocketPath);
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        try{
            ChannelPipeline channelPipeline = ch.pipeline();

            // Any value other than "SERVER", null included, builds the client layout.
            String strConnectType = skMap.getString("SK_CONN_TYPE");
            if("SERVER".equals(strConnectType)){
                channelPipeline.addLast("httpServerCodec", new HttpServerCodec());        //Http消息组装解析
                // Joins HTTP parts into one full message of at most 64*1024 = 65536 content bytes,
                // so the protocol handler sees the upgrade request whole.
                channelPipeline.addLast("httpObjectAggregator", new HttpObjectAggregator(64*1024)); //设置支持块传输
                // Null offers no subprotocols and true allows WebSocket extensions; once the
                // handshake on WebSocketPath is done, this handler answers close and ping frames
                // itself.
                channelPipeline.addLast("webSocketServerProtocolHandler", new WebSocketServerProtocolHandler(WebSocketPath, null, true)); //WebSocket处理Handler
                // Added after the protocol handler, so inbound it receives WebSocket frames rather
                // than raw HTTP.
                channelPipeline.addLast("webSocketCustomDecoder", new WebSocketCustomDecoder(this.skMap));
                channelPipeline.addLast("webSocketCustomEncoder", new WebSocketCustomEncoder(this.skMap));
            }else{
                // CLIENT
                channelPipeline.addLast(new HttpClientCodec());
                channelPipeline.addLast(new HttpObjectAggregator(64*1024));
                // The client handler keeps the server handler's name, so lookups by
                // "webSocketServerProtocolHandler" find it in either layout. Each channel gets its
                // own handshaker, since a finished one refuses the handshake of a reconnect.
                WebSocketClientHandshaker webSocketClientHandshaker = WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, false, new DefaultHttpHeaders());
                // The handshaker targets uri with version 13, no subprotocol and no extensions;
                // the two false flags let close and pong frames pass on to the later handlers
                // instead of being handled here.
                channelPipeline.addLast("webSocketServerProtocolHandler", new WebSocketClientProtocolHandler(webSocketClientHandshaker, false, false));
                channelPipeline.addLast("webSocketCustomDecoder", new WebSocketCustomDecoder(this.skMap));
                channelPipeline.addLast("webSocketCustomEncoder", new WebSocketCustomEncoder(this.skMap));
            }

            WebSocketHandler webSocketHandler = new WebSocketHandler(this.skMap);
            channelPipeline.addLast(webSocketHandler);		//Websocket Handler  핸들러는 뒤에 붙여야 전처리룰 거침
        }catch (Exception e){
            // Handlers added before the failure stay in the pipeline, and the channel is not
            // closed here.
            SocketUtility.exceptionLogger(logger, "TcpChannelInitializer initChannel::",e);
        }
    }
}
