package com.jalvitor.module.socket.recive;

import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket Msg에 따른 업무호출 Handler (Recive)
 */
public class ReciveHandler {
    private static final Logger logger = LoggerFactory.getLogger(ReciveHandler.class);
    private ExecutorService fixedPool =null;
    private static ReciveHandler reciveHandlerInstance=null;

    public ReciveHandler(){
        // 100 worker threads in total, shared by every socket that goes through this handler.
        fixedPool = Executors.newFixedThreadPool(100, new receiveThreadFactory());
    }
    /**
     * Lazy creation under the class lock, so threads calling this at once share one instance and
     * one pool.
     */
    public static synchronized ReciveHandler getInstance(){
        if(reciveHandlerInstance == null){
            reciveHandlerInstance = new ReciveHandler();
        }
        return reciveHandlerInstance;
    }

    /**
     * Blocks the calling thread until the business call finishes, so the caller waits for each
     * message in turn even though the work runs on the pool.
     */
    public void onReceiveData(CMap<String,Object> cMap, CMap<String,Object> skMap){
        //Socket 송수신 요청을 받은 고정 쓰레드를 기준으로 업무 쓰레드를 사용한다.
        Future<?> future = fixedPool.submit(new ReciveHandlerThread(cMap,skMap));	//서비스용 쓰레드 풀로 처리
        try{
            future.get();
        }catch(Exception e){
            SocketUtility.exceptionLogger(logger, "ReciveHandler onReceiveData::",e);
        }
    }

    class receiveThreadFactory implements ThreadFactory {

        private int count = 0;
        private String Name = "receiveThread-";

        @Override
        public Thread newThread(Runnable r) {
            // The counter is not synchronized, so thread names are unique only while the pool
            // creates threads one at a time.
            return new Thread(r, Name + (++count));
        }
    }
}
