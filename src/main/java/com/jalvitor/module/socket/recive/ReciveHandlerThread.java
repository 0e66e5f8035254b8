package com.jalvitor.module.socket.recive;

import com.jalvitor.module.Application;
import com.jalvitor.module.socket.utility.CMap;
import com.jalvitor.module.socket.utility.SocketUtility;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Msg에 따른 업무호출 Thread (Recive)
 */
public class ReciveHandlerThread implements Runnable{
    private static final Logger logger = LoggerFactory.getLogger(ReciveHandlerThread.class);
    private CMap<String,Object> cMap = null;
    private CMap<String,Object> skMap = null;
    public ReciveHandlerThread(CMap<String,Object> cMap, CMap<String,Object> skMap){
        this.cMap = cMap;
        this.skMap = skMap;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run(){
        Object objRtn = null;

        String skLog = this.skMap.getString("SK_LOG");
        String strSkId = this.skMap.getString("SK_ID");
        String strSkGroup = skMap.getString("SK_GROUP");
        String strMsgId = this.cMap.getString("MSG_ID");
        String receiveEventLoopId = Thread.currentThread().getName();
        CMap<String,Object> msgINMap = (CMap<String,Object>)this.cMap.get("SK_IN_MAP");
        if(null==msgINMap){
            logger.error(receiveEventLoopId + "The socket message ID does not exist.(" + strSkId+":"+strSkId+") =>" +this.cMap );
            return;
        }else if(null!=msgINMap){
            String strBzMethod = msgINMap.getString("BZ_METHOD");	//업무 Class.Method
            if(null==strBzMethod){
                logger.error(receiveEventLoopId + "The socket BZ Method does not exist.(" + strSkId+")" );
                return;
            }
            // The split is at the last dot, so a value without a dot makes lastIndexOf return -1 and
            // substring throw, which the generic catch logs. With "a.b.c" the class part is "a.b"
            // and the method part is "c".
            String strClassName = strBzMethod.substring(0, strBzMethod.lastIndexOf("."));
            String strMethodName = strBzMethod.substring(strBzMethod.lastIndexOf(".")+1);
            try{
                Object objClass = null;
                // With an application context the name is a bean name; without one it is a fully
                // qualified class name, and a new instance of that class is used.
                if(null != Application.ctx) {
                    objClass = Application.getBean(strClassName);
                    if(null == objClass)
                        throw new ClassNotFoundException();
                } else {
                    objClass = Class.forName(strClassName).getDeclaredConstructor().newInstance();
                }
                // With a bean only the methods declared on the bean's runtime class are seen.
                Method[] methods = objClass.getClass().getDeclaredMethods();
                for(int i = 0 ; i < methods.length ; i++) {
                    if(strMethodName.equals(methods[i].getName())){
                        if(null!=skLog&&"Y".equals(skLog)){
                            logger.info( receiveEventLoopId + ":" + strSkId + ":" + strMsgId +" Call to Class method:"+strBzMethod);
                        }
                        // The first method with this name is the one called.
                        objRtn = methods[i].invoke(objClass, this.cMap);
                        // A null result leaves TOTAL_BYTE_BUF unreleased, so in that case the
                        // business method must release it.
                        if(null==objRtn){
                            if(null!=skLog&&"Y".equals(skLog)){
                                logger.info( receiveEventLoopId + ":" + strSkId + ":" + strMsgId +":receiveHandler return null or empty");
                            }
                            return;
                        }else{
                            // Releases only when refCnt is still positive, so a business method
                            // that already released the buffer does not trigger a second release.
                            ByteBuf byteBuf = (ByteBuf)this.cMap.get("TOTAL_BYTE_BUF");
                            if(null!=byteBuf&&byteBuf.refCnt()>0)
                                byteBuf.release();
                            return;
                        }
                    }
                }
            } catch(ClassNotFoundException ce){
                SocketUtility.exceptionLogger(logger, "Bz Class not found::"+strBzMethod+" parentSkId: skId:"+strSkId+" msgId:"+strMsgId,ce);
            }catch(Exception e ){
                SocketUtility.exceptionLogger(logger, "Bz Class method::"+strBzMethod+" parentSkId: skId:"+strSkId+" msgId:"+strMsgId,e);
            }
        }
    }
}
