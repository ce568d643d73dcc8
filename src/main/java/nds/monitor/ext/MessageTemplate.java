/*
 * Builds the recipient queries for an outgoing message and writes carbon-copy address rows. A
 * template holds a subject, HTML body and text body, plus "to" and "cc" lists of Filter objects.
 * The constructors turn each list into one SQL query over U_RECIPIENT through the query engine,
 * run as the given session. insertMessageAddrCC later runs the cc query and inserts one
 * u_message_addr row per matching recipient. The recipient query is only exposed through
 * getRecipientSQL for callers to run. Flags record whether each text part contains an "$addr"
 * placeholder.
 */
package nds.monitor.ext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import nds.query.ColumnLink;
import nds.query.Expression;
import nds.query.QueryEngine;
import nds.query.QueryRequestImpl;
import nds.query.QuerySession;
import nds.schema.Filter;
import nds.schema.Table;
import nds.schema.TableManager;
import nds.util.NDSException;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageTemplate{
  private boolean subjectUserSpec;
  private boolean bodyHtmlUserSpec;
  private boolean bodyTextUserSpec;
  private String subject;
  private String bodyHtml;
  private String bodyText;
  /**
   * ccFilters is only created by the JSON constructor; the single-filter constructor leaves it
   * null and never builds cc SQL.
   */
  private ArrayList<Filter> toFilters, ccFilters;
  private QuerySession session;
  
  /**
   * Both stay null when their filter list is empty, and ccSQL also stays null for the
   * single-filter constructor; callers must handle null.
   */
  private String ccSQL;
  private String recipientSQL;

  /**
   * Missing "subject", "body_html" or "body_text" keys become empty strings, and missing recipient
   * arrays give empty filter lists. A malformed array element makes getJSONObject or the Filter
   * constructor throw, so no template is built.
   */
  public MessageTemplate(JSONObject def, QuerySession session) throws Exception {
    this.subject=def.optString("subject","");
    this.bodyHtml=def.optString("body_html", "");
    this.bodyText=def.optString("body_text","");

    toFilters=new ArrayList<>();
    JSONArray reArray=def.optJSONArray("recipient_to");
    if(reArray!=null){
      for(int i=0;i<reArray.length();i++){
        JSONObject jo=reArray.getJSONObject(i);
        Filter f=new Filter(jo);
        
        toFilters.add(f);
      }
    }
    
    ccFilters=new ArrayList<>();
    reArray=def.optJSONArray("recipient_cc");
    if(reArray!=null){
      for(int i=0;i<reArray.length();i++){
        JSONObject jo=reArray.getJSONObject(i);
        Filter f=new Filter(jo);
        
        ccFilters.add(f);
      }
    }

    // A part counts as user-specific only when it contains the literal "$addr"; other "$"
    // variables do not set these flags.
    subjectUserSpec=isUserSpec(subject);
    bodyHtmlUserSpec=isUserSpec(this.bodyHtml);
    bodyTextUserSpec=isUserSpec(bodyText);
    
    // The session must be assigned before the two build calls, because both methods create their
    // query request from this.session.
    this.session=session;
    this.recipientSQL=this.buildRecipientSQL();
    this.ccSQL=this.buildCcSQL();
  }

  /**
   * Used for a single recipient filter; all three user-spec flags are forced false, whatever the
   * texts contain.
   */
  public MessageTemplate(String subject,String bodyHtml, String bodyText, Filter f, QuerySession session) throws Exception {
    this.subject=subject;
    this.bodyHtml=bodyHtml;
    this.bodyText=bodyText;

    toFilters=new ArrayList<>();
    toFilters.add(f);

    subjectUserSpec=false;
    bodyHtmlUserSpec=false;
    bodyTextUserSpec=false;
    
    this.session=session;
    this.recipientSQL=this.buildRecipientSQL();
  }
  
  public void insertMessageAddrCC(int messageId, MessageType msgType, int clientId, Connection conn) throws Exception{
    // No cc filters means no cc query, so nothing is inserted and no statement is opened.
    if(this.ccSQL==null) return;
  
    // Each cc row is written with rectype '2' and state '1', and its id comes from the database
    // sequence function.
    PreparedStatement pstmt=conn.prepareStatement("insert into u_message_addr(id, u_message_id,u_recipient_id,addr,description,rectype,state,ad_client_id) values( "
      +"get_sequences('u_message_addr'),?,?,?,?,'2','1',? )");

    Statement stmt=conn.createStatement();
    ResultSet rs=null;
    try {
      rs=stmt.executeQuery(ccSQL);
      while(rs.next()) {
        pstmt.setInt(1, messageId);
        pstmt.setInt(2,rs.getInt(1)); // recipient id
  
        // Result columns follow buildCcSQL's selection: 3 is user_id, 4 is addr_phone, 5 is
        // addr_email. NOTICE and CHAT store the user id as text; MAIL uses the e-mail; SMS, SMS2
        // and MMS use the phone.
        if(msgType==MessageType.NOTICE){
          pstmt.setString(3, String.valueOf(rs.getInt(3)));// user_id
        } else if(msgType==MessageType.MAIL){
          pstmt.setString(3, rs.getString(5));// addr_email
        } else if(msgType==MessageType.SMS || msgType==MessageType.SMS2 || msgType==MessageType.MMS){
          pstmt.setString(3, rs.getString(4)); // addr_phone
        }else if(msgType==MessageType.CHAT){
          pstmt.setString(3, String.valueOf(rs.getInt(3))); // user_id
        }else{
          // This is reached only inside the row loop, so an unsupported type with zero cc
          // recipients returns without an error.
          throw new NDSException("Unsupported message type:"+msgType);
        }
  
        // String.valueOf turns a null description into the four-letter text "null" rather than a
        // SQL null.
        pstmt.setString(4, String.valueOf(rs.getString(2))); // description
        pstmt.setInt(5, clientId); // ad_client_id
        
        pstmt.executeUpdate();
      }
    }finally {
      try{pstmt.close();}catch(Throwable t){}
      try{rs.close();}catch(Throwable t){}
      try{stmt.close();}catch(Throwable t){}
    }
  }

  public String getRecipientSQL() {
    return recipientSQL;
  }
  /**
   * Returns true as soon as any entry is MAIL or NOTICE; an empty array gives false.
   */
  public boolean shouldPrepreHtmlBody(MessageType[] values) {
    for (int i = 0; i < values.length; i++) {
      if(values[i]==MessageType.MAIL || values[i]==MessageType.NOTICE)return true;
    }
    return false;
  }

  public static boolean isUserSpec(String src){
    if(src!=null && src.contains("$addr")) return true;
    return false;
  }
  /**
   * Broader than isUserSpec: any "$" at all matches, so "Total $amount" is true here but false for
   * isUserSpec.
   */
  public static boolean isVariableSpec(String src){
    if(src!=null && src.contains("$")) return true;
    return false;
  }

  public boolean isSubjectUserSpec() {
    return subjectUserSpec;
  }

  public boolean isBodyHTMLUserSpec() {
    return bodyHtmlUserSpec;
  }

  public boolean isBodyTextUserSpec() {
    return bodyTextUserSpec;
  }

  public String getSubject() {
    return this.subject;
  }

  public String getBodyHTML() {
    return bodyHtml;
  }

  public String getBodyText(){
    return bodyText;
  }

  
  /**
   * Builds the same eight-column recipient query as buildRecipientSQL, but for one filter and the
   * session passed in. The result does not depend on or change this template's state.
   */
  public String createRecipientSQL(Filter filter, QuerySession session) throws Exception{
    TableManager tableManager=TableManager.getInstance();
    Table utable=tableManager.getTable("U_RECIPIENT");

    QueryRequestImpl request=QueryEngine.getInstance().createRequest(session);
    request.setMainTable(utable.getId());
    request.addSelection(utable.getPrimaryKey().getId()); //0
    request.addSelection(utable.getColumn("description").getId());  //1
    request.addSelection(utable.getColumn("user_id").getId());   //2
    request.addSelection(utable.getColumn("addr_phone").getId());   //3
    request.addSelection(utable.getColumn("addr_email").getId());   //4
    // Constant column holding the value 1, read by callers as result column 6.
    request.addSelection(String.valueOf(1),null);//5
    // These two columns follow the user_id reference to the user's isactive flag and name. Callers
    // read them as result columns 7 and 8.
    request.addSelection(new ColumnLink("u_recipient.user_id;isactive").getColumnIDs(), false, null);//6
    request.addSelection(new ColumnLink("u_recipient.user_id;name").getColumnIDs(), false, null);//7

    request.addParam(filter.getExprObject());
    String sql=request.toSQL();
    return sql;
  }
  
  private String buildCcSQL() throws Exception{
    TableManager tableManager=TableManager.getInstance();
    Table utable=tableManager.getTable("U_RECIPIENT");

    String sql=null;

    if(this.ccFilters.size()>0){
      QueryRequestImpl request=QueryEngine.getInstance().createRequest(this.session);
      request.setMainTable(utable.getId());
      request.addSelection(utable.getPrimaryKey().getId());
      request.addSelection(utable.getColumn("description").getId());
      request.addSelection(utable.getColumn("user_id").getId());
      request.addSelection(utable.getColumn("addr_phone").getId());
      request.addSelection(utable.getColumn("addr_email").getId());

      // Starts from the empty expression and folds each filter in with combine mode 2. With three
      // filters the result is ((empty, f1), f2), f3.
      Expression condition=Expression.EMPTY_EXPRESSION;
      for(Filter f : this.ccFilters){
        condition=condition.combine(f.getExprObject(), 2, null);
      }
      request.addParam(condition);
      sql=request.toSQL();
    }
    
    return sql;
  }

  private String buildRecipientSQL() throws Exception{
    TableManager tableManager=TableManager.getInstance();
    Table utable=tableManager.getTable("U_RECIPIENT");

    String sql=null;

    // Returns null when there are no "to" filters. Otherwise the query selects, in order: id,
    // description, user_id, addr_phone, addr_email, the constant 1, the user's isactive and the
    // user's name.
    if(this.toFilters.size()>0){
      QueryRequestImpl request=QueryEngine.getInstance().createRequest(session);
      request.setMainTable(utable.getId());
      request.addSelection(utable.getPrimaryKey().getId()); //0
      request.addSelection(utable.getColumn("description").getId());  //1
      request.addSelection(utable.getColumn("user_id").getId());   //2
      request.addSelection(utable.getColumn("addr_phone").getId());   //3
      request.addSelection(utable.getColumn("addr_email").getId());   //4
      request.addSelection(String.valueOf(1),null);//5
      request.addSelection(new ColumnLink("u_recipient.user_id;isactive").getColumnIDs(), false, null);//6
      request.addSelection(new ColumnLink("u_recipient.user_id;name").getColumnIDs(), false, null);//7

      Expression condition=Expression.EMPTY_EXPRESSION;
      for(Filter f : this.toFilters){
        condition=condition.combine(f.getExprObject(), 2, null);
      }
      
      request.addParam(condition);
      sql=request.toSQL();
    }
    
    return sql;
  }

}
