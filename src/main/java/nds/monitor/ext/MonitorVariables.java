/*
 * Resolves template variables for one monitored record and one recipient by reading single column
 * values from the database. getObj and getAddr return helper objects whose get(colname) calls back
 * into obj or addr. Both of those delegate to queryValue, which looks a row up by primary key on
 * the connection taken from the event context. The object helper also lists approver user ids for
 * the phase instance named in the event context, as comma-separated text.
 */
package nds.monitor.ext;

import java.sql.Connection;
import java.util.List;

import nds.log.Logger;
import nds.log.LoggerManager;
import nds.monitor.ObjectActionEvent;
import nds.query.ColumnLink;
import nds.query.Expression;
import nds.query.QueryEngine;
import nds.query.QueryException;
import nds.query.QueryRequestImpl;
import nds.query.QueryResult;
import nds.query.QuerySession;
import nds.schema.Table;
import nds.schema.TableManager;
import nds.util.Validator;

public class MonitorVariables{
  private static final Logger logger=LoggerManager.getInstance().getLogger(MonitorVariables.class.getName());

  private Connection connection;
  private Table table;
  private int objId;
  private int recipientId;
  private ObjectActionEvent event;
  private MonitorObject monitorObject;
  private MonitorRecipient monitorRecipient;
  
  /**
   * Inner helper that reads through its owner's fields. Those are read at call time, so event
   * being assigned after construction is not a problem.
   */
  public class MonitorObject{
    private MonitorVariables owner;
    
    public MonitorObject(MonitorVariables mv){
      this.owner=mv;
    }
    
    public String get(String colname){
      return this.owner.obj(colname);
    }

    public String getauditors() throws Exception {
      return this.getlastauditors();
    }
    /**
     * Reads the approvers of the current phase instance whose state is 'W'. Ids 5 and 9 give
     * "5,9"; no rows give the text "null".
     */
    public String getlastauditors() throws Exception {
      int pid = owner.event.getContext().optInt("phaseinstanceid", -1);

      // A missing "phaseinstanceid" in the event context also yields the text "null", the same as
      // an empty result.
      if(pid==-1)return "null";

      List l = QueryEngine.getInstance().doQueryList(
        "select distinct ad_user_id from au_pi_user where AU_PI_ID=? and state='W'", new Object[]{pid}, owner.connection);

      StringBuffer str=new StringBuffer();
      if(l.size()>0) {
        for (int i = 0; i < l.size() - 1; i++){
          str.append(l.get(i)).append(",");
        }
        str.append(l.get(l.size() - 1));
      }else{
        str.append("null");
      }

      return str.toString();
    }

    /**
     * 所有审批人，包括已经审批和未审批的
     */
    public String getallauditors() throws Exception {
      int pid = owner.event.getContext().optInt("phaseinstanceid", -1);

      if(pid==-1)return "null";

      // The same id is bound three times. The query finds the table and record of that phase
      // instance. For each phase of the process whose orderno is at most the current phase's, it
      // takes the latest instance. It then returns every distinct user on those instances, with no
      // state filter.
      List l = QueryEngine.getInstance().doQueryList("select distinct ad_user_id from au_pi_user where AU_PI_ID in (select mid from (select pi.AU_PHASE_ID, max(pi.id) mid from au_phaseinstance pi where pi.AD_TABLE_ID=(select p3.ad_table_id from au_phaseinstance p3 where id=?) and pi.RECORD_ID=(select p3.RECORD_ID from au_phaseinstance p3 where id=?) and pi.au_phase_id in (select id from au_phase p where p.au_process_id=pi.au_process_id and p.orderno<=(select p2.orderno from au_phase p2, au_phaseinstance pi2 where pi2.id=? and p2.id=pi2.au_phase_id )) group by AU_PHASE_ID))",
        new Object[]{pid,pid,pid}, owner.connection);
      StringBuffer str=new StringBuffer();
      if(l.size()>0) {
        for (int i = 0; i < l.size() - 1; i++)
          str.append(l.get(i)).append(",");
        str.append(l.get(l.size() - 1));
      }else{
        str.append("null");
      }

      return str.toString();
    }
  }

  public class MonitorRecipient{
    private MonitorVariables owner;
    public MonitorRecipient(MonitorVariables mv){
      this.owner=mv;
    }
    public String get(String colname){
      return this.owner.addr(colname);
    }
  }

  public MonitorVariables(ObjectActionEvent event, int recipientId, QuerySession session) throws Exception {
    // The event context must carry a JDBC connection under "connection"; all later lookups run on
    // it.
    this.connection=(Connection)event.getContext().get("connection");
    this.table=TableManager.getInstance().getTable(event.getTableId());
    this.objId=event.getObjId();
    this.recipientId=recipientId;
    
    this.monitorObject=new MonitorObject(this);
    this.monitorRecipient=new MonitorRecipient(this);
    this.event=event;
  }
  
  public MonitorObject getObj(){
    return this.monitorObject;
  }
  public MonitorRecipient getAddr(){
    return this.monitorRecipient;
  }
  public String obj(String colname){
    return queryValue(this.table,this.objId,colname);
  }

  /**
   * Returns "" without querying when objId is negative, colname is empty or table is null. The
   * column name is prefixed with the table name before parsing as a ColumnLink, so "description"
   * on table U_RECIPIENT becomes "U_RECIPIENT.description".
   */
  private String queryValue(Table table, int objId, String colname){
    if(objId<0 || Validator.isNull(colname) || table==null) return "";
    String col=table.getName()+"."+colname;

    String val=null;
    try{
      ColumnLink link=new ColumnLink(col);
    
      // The request is built without a session and filters on primary key = objId, so at most one
      // row matches. Only its first selected column is read.
      QueryRequestImpl request=QueryEngine.getInstance().createRequest(null);
      request.setMainTable(table.getId());
      request.addSelection(link.getColumnIDs(), false, null);
      request.addParam(new Expression(new ColumnLink(new int[]{table.getPrimaryKey().getId()}),"="+objId,null));
  
      QueryResult qr=QueryEngine.getInstance().doQuery(request, this.connection);
      if(qr.next()) {
        val = qr.getString(1);
      }else
        val="";
    }catch(QueryException e){
      // Query failures are logged and become "N/A", so callers can tell a failure apart from a
      // missing row, which gives "".
      logger.error("fail to parse obj("+colname+") according to object "+objId+", and table "+table, e);
      val="N/A";
    }
    
    return val;
  }

  /**
   * Same lookup as obj, but against U_RECIPIENT using the recipient id given at construction.
   */
  public String addr(String colname){
    return queryValue(TableManager.getInstance().getTable("U_RECIPIENT"), this.recipientId, colname);
  }
}
