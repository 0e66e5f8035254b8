/*
 * Builds each TCP channel's pipeline from a socket configuration map. An optional delimiter frame
 * decoder chosen by SK_DELIMIT_TYPE goes first. TcpDecoder and TcpEncoder come next, then an
 * IdleStateHandler when the group's business list sets a read or write idle time, and finally a
 * new TcpHandler for the channel. Because each channel gets its own TcpHandler, its keep-alive
 * executor belongs to that one connection.
 */
package com.jalvitor.module.socket.protocol.tcp.init;

import com.jalvitor.module.socket.protocol.tcp.codec.TcpDecoder;
import com.jalvitor.module.socket.protocol.tcp.codec.TcpEncoder;
import com.jalvitor.module.socket.protocol.tcp.handler.TcpHandler;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.CharsetUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpChannelInitializer extends ChannelInitializer<SocketChannel> {

    private static final Logger logger = LoggerFactory.getLogger(TcpChannelInitializer.class);
    private CMap<String, Object> skMap;
    private String skId;
    private String skIp;
    private int skPort;
    private String skDelimitType;
    private String skGroup;
    private int intMaxLength;
    private String deviceId;

    public TcpChannelInitializer(CMap<String, Object> skMap) {
        this.skMap = skMap;
        this.skId = skMap.getString("SK_ID");
        this.skIp = skMap.getString("SK_IP");
        this.skPort = skMap.getInt("SK_PORT");
        this.skDelimitType = skMap.getString("SK_DELIMIT_TYPE");
        // MAX_LENGTH caps a frame for the delimiter decoder; under Netty's defaults a longer frame
        // is discarded and a TooLongFrameException raised.
        this.intMaxLength = skMap.getInt("MAX_LENGTH");
        this.skGroup = skMap.getString("SK_GROUP");
    }

    /**
     * Passes deviceId on to TcpHandler so channelActive can record DEVICE_ID.
     */
    public TcpChannelInitializer(CMap<String, Object> skMap, String deviceId) {
        this.skMap = skMap;
        this.skId = skMap.getString("SK_ID");
        this.skIp = skMap.getString("SK_IP");
        this.skPort = skMap.getInt("SK_PORT");
        this.skDelimitType = skMap.getString("SK_DELIMIT_TYPE");
        this.intMaxLength = skMap.getInt("MAX_LENGTH");
        this.skGroup = skMap.getString("SK_GROUP");
        this.deviceId = deviceId;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        try {
            ChannelPipeline channelPipeline = ch.pipeline();
            //SECTION Decoder Encoder
            // 依SK_DELIMIT_TYPE設定分隔符解碼器
            if (null != skDelimitType && !"".equals(skDelimitType)) {
                //SECTION Delimit
                if ("NULL".equals(skDelimitType) || "0x00".equals(skDelimitType)) {
                    // addFirst puts the framer ahead of the decoder, so TcpDecoder receives whole
                    // frames with the delimiter stripped by Netty's default.
                    channelPipeline.addFirst("framer", new DelimiterBasedFrameDecoder(intMaxLength,
                            Delimiters.nulDelimiter()));
                    logger.info("[NULL delimiter Set] "
                            + skMap.getString("SK_ID"));
                } else if ("LINE".equals(skDelimitType)) {
                    // Netty's line delimiters are CRLF and LF.
                    channelPipeline.addFirst("framer", new DelimiterBasedFrameDecoder(intMaxLength,
                            Delimiters.lineDelimiter()));
                    logger.info("[LINE delimiter Set] "
                            + skMap.getString("SK_ID"));
                } else {
                    try {
                        //切格符為Byte
                        byte bt = Integer.decode(skDelimitType).byteValue();
                        channelPipeline.addFirst("framer", new DelimiterBasedFrameDecoder(intMaxLength,
                                Unpooled.wrappedBuffer(
                                        new byte[]{bt})));
                        logger.info("[Byte delimiter Set] "
                                + skMap.getString("SK_ID"));
                    } catch (Exception eb) {
                        // Text that is not a number, e.g. "END", makes decode throw, and its UTF-8
                        // bytes become the delimiter.
                        channelPipeline.addFirst("framer", new DelimiterBasedFrameDecoder(intMaxLength,
                                Unpooled.copiedBuffer(skDelimitType, CharsetUtil.UTF_8)));
                        logger.info("[String delimiter Set] "
                                + skMap.getString("SK_ID"));
                    }
                }
            }
            channelPipeline.addLast("decoder", new TcpDecoder(skMap));
            channelPipeline.addLast("encoder", new TcpEncoder(skMap));

            // Indexes 0, 1 and 2 hold the read, write and all-idle seconds; 0 turns that check
            // off.
            int[] aryIdleSec = getIdleSecAry();
            // The handler is added only when a read or write time is set, so an IDLE_ALL time on
            // its own adds no IdleStateHandler. E.g. IDLE_READ 60 alone gives IdleStateHandler(60,
            // 0, 0), which fires READER_IDLE after 60 s without reads.
            if (aryIdleSec[0] != 0 || aryIdleSec[1] != 0) {
                channelPipeline.addLast("idleStateHandler", new IdleStateHandler(aryIdleSec[0], aryIdleSec[1], aryIdleSec[2]));
                if (aryIdleSec[0] != 0) {
                    logger.info("[READ_IDLE] :" + skId + ": SEC:" + aryIdleSec[0]);
                }
                if (aryIdleSec[1] != 0) {
                    logger.info("[WRITE_IDLE] :" + skId + ": SEC:" + aryIdleSec[1]);
                }
            }
            TcpHandler tcpHandler = null;
            if (null != this.deviceId) {
                tcpHandler = new TcpHandler(skMap, this.deviceId);
            } else {
                tcpHandler = new TcpHandler(skMap);
            }
            channelPipeline.addLast(tcpHandler);
        } catch (Exception e) {
            // A failure is only logged; the pipeline stays as far as it got, possibly without a
            // TcpHandler.
            SocketUtility.exceptionLogger(logger, "TcpChannelInitializer initChannel::", e);
        }
    }


    /**
     * Scans the business list of skGroup for idle entries; a later entry with the same BZ_TYPE
     * overwrites an earlier one, and a null or empty list leaves all three at 0.
     */
    private int[] getIdleSecAry() {
        int[] aryIdleSec = {0, 0, 0};
        List<CMap<String, Object>> list = SocketUtility.getSkBzList(this.skGroup);
        if (null != list && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                CMap<String, Object> bzMap = list.get(i);
                if (null != bzMap) {
                    if (bzMap.getString("BZ_TYPE").equals("IDLE_READ")) {
                        aryIdleSec[0] = bzMap.getInt("SEC");
                    }
                    if (bzMap.getString("BZ_TYPE").equals("IDLE_WRITE")) {
                        aryIdleSec[1] = bzMap.getInt("SEC");
                    }
                    if (bzMap.getString("BZ_TYPE").equals("IDLE_ALL")) {
                        aryIdleSec[2] = bzMap.getInt("SEC");
                    }
                }
            }
        }
        return aryIdleSec;
    }
}
