/*
 * Turns enhanced notices stored in u_notice2 into u_message rows and u_message_addr rows, one
 * address row per matching recipient. doIt is the scheduled batch path: it locks every submitted,
 * due and unhandled notice of the current client and converts each one. createMessageAndSend is
 * the interactive path for one draft notice owned by the caller. It converts the notice, marks it
 * submitted and dispatches the messages at once. Both paths share insertMessages. That method
 * builds the recipient query from the notice's filter, saves the message, inserts address rows and
 * stamps the notice with its handle time and recipient count.
 */
package nds.monitor.ext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;

import nds.control.web.WebUtils;
import nds.log.LoggerManager;
import nds.process.ProcessInfoParameter;
import nds.process.SvrProcess;
import nds.query.QueryEngine;
import nds.query.QuerySession;
import nds.query.QueryUtils;
import nds.schema.Filter;
import nds.schema.TableManager;
import nds.util.Configurations;
import nds.util.NDSException;
import nds.util.Tools;
import nds.util.Validator;

public class Notice2MessageProcess extends SvrProcess{
  static {
    LoggerManager.getInstance().getLogger(Notice2MessageProcess.class.getName());
  }

  /**
   * Returning false means the process framework does not wrap doIt in a transaction; doIt takes
   * and closes its own connection.
   */
  public boolean internalTransaction(){
    return false;
  }
  
  protected void prepare(){
    ProcessInfoParameter[] para=getParameters();
    for(int i=0;i<para.length;i++){
      String name=para[i].getParameterName();
      log.debug("name="+name+",param="+para[i]);
    }
  }
  
  protected String doIt() throws Exception{
    QueryEngine.getInstance();
    long start=System.currentTimeMillis();
    
    int count=0;

    Connection conn=QueryEngine.getInstance().getConnection();
    
    PreparedStatement pstmt=null;
    ResultSet rs=null;

    String resultMsg;
    
    int clientId=this.getAD_Client_ID();
    log.debug("work on ad_client_id="+clientId);

    try{
      // Picks notices with status 2, a schedule time that is past or null, and no handle time.
      // They are locked with "for update". Because insertMessages sets HANDLETIME, a handled
      // notice is not selected on the next run.
      pstmt=conn.prepareStatement("select id,no,msgtype,priorityrule,title,recipients,description,fileurl,scheduletime,ownerid from u_notice2 t where t.ad_client_id=? and t.status=2 "
        +"and ( t.scheduletime<sysdate or t.scheduletime is null) and t.handletime is null order by id desc for update");
      pstmt.setInt(1,clientId);
      
      rs=pstmt.executeQuery();
      while(rs.next()) {
        int id=rs.getInt(1);
        String no=rs.getString(2);
        
        log.debug("handle u_notice2 id="+id+", docno="+no);
        
        // create U_MESSAGE and U_MESSAGE_ADDR
        insertMessages(id,no,rs.getString(3),rs.getString(4),rs.getString(5),QueryUtils.parseClobOrString(rs.getObject(6)),QueryUtils.parseClobOrString(rs.getObject(7)),rs.getString(8),rs.getTimestamp(9),rs.getInt(10),clientId,conn);
        
        count++;
      }//loop of u_notice2 records

      // Elapsed time is shown in seconds; 1500 ms gives 1.5.
      resultMsg="共"+count+"个增强型通知单被处理("+(System.currentTimeMillis()-start)/1000.0+"秒).";
    }catch(Throwable t){
      log.error("Fail to process",t);
      resultMsg=t.getMessage();
    }finally{
      try{if(rs!=null)rs.close();}catch(Throwable t){}
      try{if(pstmt!=null)pstmt.close();}catch(Throwable t){}
      try{conn.close();}catch(Throwable t){}
    }

    this.addLog(resultMsg);
    return resultMsg;
  }
  
  /**
   * The returned map always has "code" set to 1 and holds the dispatcher's result under "message".
   * Failures are thrown, not reported in the map. The connection belongs to the caller and is not
   * closed here.
   */
  public static HashMap createMessageAndSend(int noticeId, int userId, Connection conn) throws Exception{
    Configurations configs=(Configurations) WebUtils.getServletContextManager().getActor("nds.web.configs");
    int txtimeout=Tools.getInt(configs.getProperty("controller.transaction.timeout"), -1);


    PreparedStatement pstmt=null;
    ResultSet rs=null;
    
    HashMap map=new HashMap();
    map.put("code", 0);
    
    try {
      // Matches only a notice with status 1 owned by userId and locks it. Otherwise the method
      // throws before anything is written.
      pstmt=conn.prepareStatement("select id,no,msgtype,priorityrule,title,recipients,description,fileurl,scheduletime,ownerid,status,ad_client_id,HANDLETIME from u_notice2 t where t.id=? and t.ownerid=? and status=1 for update");
      pstmt.setInt(1, noticeId);
      pstmt.setInt(2,userId);
      
      rs=pstmt.executeQuery();
      if(!rs.next()){
        throw new NDSException("要求通知单未提交并且操作人是创建人");
      }
      
      String no=rs.getString(2);
      String msgType=rs.getString(3);
      String priorityRule=rs.getString(4);
      String title=rs.getString(5);
      String recipients=QueryUtils.parseClobOrString(rs.getObject(6));
      String description=QueryUtils.parseClobOrString(rs.getObject(7));
      String url=rs.getString(8);
      Date scheduleTime=rs.getTimestamp(9);
      // An unscheduled notice is stamped with the current time, so the message is due immediately.
      if(scheduleTime==null) scheduleTime=new Date();
      int ownerId=rs.getInt(10);
      int status=rs.getInt(11);
      int clientId=rs.getInt(12);
      
      
      int addrs=insertMessages(noticeId,no,msgType,priorityRule,title,recipients,description,url,scheduleTime,ownerId,clientId,conn);
      // Zero address rows means no recipient has an address usable for this message type. Throwing
      // here leaves the status unchanged.
      if(addrs==0){
        throw new NDSException("设置的接受人都不能收到当前信息，请结合通知类型进行检查");
      }
      
      // update self status
      QueryEngine.getInstance().executeUpdate("update u_notice2 set status=2, modifieddate=sysdate, modifierid=? where id=?", new Object[]{userId,noticeId}, conn);

      MessageDispatcher dispatcher=new MessageDispatcher();
      // The event key "U_NOTICE2."+no matches the event info that insertMessages stores on the
      // message, which is how the dispatcher finds it.
      dispatcher.setupForEvent("U_NOTICE2."+no, clientId, conn);
      String resultMsg=dispatcher.dispatch(true);
      
      map.put("code", 1);
      map.put("message", resultMsg);
    }finally{
      try{if(rs!=null)rs.close();}catch(Throwable t){}
      try{if(pstmt!=null)pstmt.close();}catch(Throwable t){}
    }
    
    return map;
  }
  
  /**
   * Returns the sum of insertAddress results, the count createMessageAndSend checks against zero.
   * It does not commit; the caller's connection and transaction are used as they are.
   */
  private static int insertMessages(int id, String no, String msgType, String priorityRule, String title, String recipients, String description, String url, Date scheduleTime, int ownerId, int clientId, Connection conn) throws Exception{
    PreparedStatement pstmt=null,pstmtAddr=null;
    ResultSet rs=null;

    int res=0;
    
    try{
      pstmt=Message.getMsgInsertStatement(conn);

      pstmtAddr=Message.getAddrInsertStatement(conn);

      MessageType type=MessageType.parse(msgType);
      String text="";
      // A plain-text body is extracted from the HTML description only for SMS and SMS2; other
      // types keep an empty text body.
      if(Validator.isNotNull(description) && (type.equals(MessageType.SMS) || type.equals(MessageType.SMS2))){
        text=HTMLUtils.extractText(description);
      }

      // create template with recipient filter
      QuerySession session=QueryUtils.createQuerySession(ownerId, 0,"null",TableManager.getInstance().getDefaultLocale());
      // The query session runs as the notice owner. The recipients text is parsed into one Filter,
      // so the template's recipient SQL is never null here.
      MessageTemplate template=new MessageTemplate(title, description, text, new Filter(recipients), session);
      
      // create U_MESSAGE
      Message msg=new Message();
      msg.setAdClientId(clientId);
      msg.setActive(true);
      msg.setAdMonitorId(-1);
      msg.setSubject(title);
      msg.setBodyHTML(new StringBuffer(description));
      msg.setBodyText(new StringBuffer(text));
      msg.setCreationDate(new Date());
      msg.setEventInfo("U_NOTICE2."+no);
      msg.setOwnerId(ownerId);
      msg.setRecipientCount(0);
      msg.setScheduleTime(scheduleTime);
      msg.setPriorityRule(priorityRule);
      msg.setAttachURL(url);
      
      MessageType[] types=new MessageType[]{type};
      
      // save to database
      int[] msgIds=msg.saveNew(pstmt, types);
      
      // create U_MESSAGE_ADDR
      String s=template.getRecipientSQL();
      rs=conn.createStatement().executeQuery(s);
      while(rs.next()){
        //id,description,user_id,addr_phone,addr_email,1,isactive,name
        res+=msg.insertAddress(pstmtAddr, msgIds, new RecipientAddress(rs.getInt(1),rs.getString(2),rs.getString(4),rs.getString(5), "Y".equals(rs.getString(7))?rs.getInt(3):-1, rs.getInt(6)), types);
      }
      rs.getStatement().close(); // 连同结果集一起关闭
      
      //update u_message recipient_cnt
      QueryEngine.getInstance().executeUpdate("update u_message m set RECIPIENT_CNT=(select count(*) from u_message_addr a where a.u_message_id=m.id) where m.id=?", new Object[]{msgIds[0]}, conn);
      //update u_notice2
      QueryEngine.getInstance().executeUpdate("update u_notice2 m set HANDLETIME=sysdate, RECIPIENT_CNT=(select count(*) from u_message_addr a where a.u_message_id=?) where m.id=?", new Object[]{msgIds[0],id}, conn);
    }finally{
      try{if(rs!=null && !rs.isClosed())rs.getStatement().close();}catch(Throwable t){}
      try{if(pstmtAddr!=null)pstmtAddr.close();}catch(Throwable t){}
      try{if(pstmt!=null)pstmt.close();}catch(Throwable t){}
    }
    
    return res;
  }
}
