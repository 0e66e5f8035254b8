/*
 * Builds the pipeline of each new UDP channel from one shared socket configuration map: a decoder,
 * then an encoder, then UdpHandler. Each channel gets its own handler instances, all built from
 * the same map.
 */
package com.jalvitor.module.socket.protocol.udp.init;

import com.jalvitor.module.socket.protocol.udp.codec.UdpDecoder;
import com.jalvitor.module.socket.protocol.udp.codec.UdpEncoder;
import com.jalvitor.module.socket.protocol.udp.handler.UdpHandler;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * ============================================================
 * 1.TYPE    : CLASS
 * 2.FILE    : UdpChannelInitializer.java
 * 3.PACKAGE : com.jalvitor.module.socket.protocol.udp.init
 * 4.DESC    : UdpChannelInitializer 
 * ============================================================
 * </pre>
 */
public class UdpChannelInitializer  extends ChannelInitializer<Channel> {
	
	//LOGGER
	private static final Logger logger=LoggerFactory.getLogger(UdpChannelInitializer.class);
	
	//MEMBER VARIABLE
	private CMap<String,Object> skMap;
	private String skId;
	private String skIp;
	private int skPort;
	private String skDelimitType;//구분자 타입
	private int intMaxLength;//최대길이
	private String skGroup;

	/**
	 * <pre>
	 * ====================================================================
	 * 1.PARAM	: CMap<String, Object> skMap
	 * 2.METHOD	: 
	 * 3.RETURN	: 
	 * 4.DESC	: 생성자
	 * ====================================================================
	 * </pre>
	 */
	public UdpChannelInitializer(CMap<String, Object> skMap) {
		this.skMap = skMap;
		this.skId = skMap.getString("SK_ID"); 
		this.skIp = skMap.getString("SK_IP"); 
		this.skPort = skMap.getInt("SK_PORT"); 
		this.skDelimitType = skMap.getString("SK_DELIMIT_TYPE"); 
		this.intMaxLength = skMap.getInt("MAX_LENGTH"); 
		this.skGroup = skMap.getString("SK_GROUP");
	}
	
	@Override
	protected void initChannel(Channel ch) throws Exception {
		try {
			ChannelPipeline channelPipeline = ch.pipeline();
			// Order matters: inbound data flows from the decoder to the handler and skips the
			// outbound encoder, while writes made from the handler's context pass back through the
			// encoder.
			channelPipeline.addLast("decoder", new UdpDecoder(skMap));
			channelPipeline.addLast("encoder", new UdpEncoder(skMap));
			
            // Added last so that it sees messages only after decoding; it is added without a name,
            // so Netty generates one.
            UdpHandler handler = new UdpHandler(skMap);
            channelPipeline.addLast(handler);
		} catch (Exception e) {
			// A failure is logged, not rethrown, so the channel keeps whatever handlers were added
			// before the failing step.
			SocketUtility.exceptionLogger(logger,"TcpChannelInitializer initChannel::",e);
		}
	}

}
