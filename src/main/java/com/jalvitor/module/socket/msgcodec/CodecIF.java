package com.jalvitor.module.socket.msgcodec;

import com.jalvitor.module.socket.utility.CMap;

import io.netty.buffer.ByteBuf;

/**
 * Per-socket message codec: checks whether a whole message has arrived, decodes it into a map, and
 * encodes a map for sending.
 */
public interface CodecIF {

	/**
	 * Socket data recive message consystency check
	 * @param buffer
	 * @return
	 */
	public boolean reciveMessageConsystencyCheck(ByteBuf buffer);

	/**
	 * Socket data recive message decoding
	 * @param buffer
	 * @return
	 */
	public CMap<String, Object> reciveMessageDecoder(ByteBuf buffer);

	/**
	 *  Socket data recive message encoding
	 * @param channelMap
	 * @return
	 */
	public ByteBuf reciveMessageEncoder(CMap<String, Object> channelMap);
}
