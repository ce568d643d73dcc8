/*
 * Builds a readable description of the query conditions for a cross-tab report, given its id and
 * the user's input. The code loads the report's queue, pre-procedure, pi column and table from
 * ad_cxtab, then takes one of two paths. Without a pre-procedure, it parses the input into a query
 * and describes that query. With one, it builds the query through ExecuteCxtab and describes the
 * input against the parameter list of the CxtabRunner process. The connection comes from helper
 * and is closed in finally.
 */
package nds.monitor.ext;

import com.Ostermiller.util.CGIParser;
import com.liferay.util.Validator;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nds.control.ejb.Command;
import nds.control.ejb.command.ExecuteCxtab;
import nds.control.event.DefaultWebEvent;
import nds.control.util.AjaxUtils;
import nds.control.util.ValueHolder;
import nds.query.ColumnLink;
import nds.query.Expression;
import nds.query.QueryEngine;
import nds.query.QueryRequestImpl;
import nds.query.QuerySession;
import nds.query.QueryUtils;
import nds.schema.Table;
import nds.schema.TableManager;
import nds.security.User;
import nds.util.JSONUtils;
import nds.util.NDSException;
import nds.util.Tools;

import org.json.JSONObject;

/** 
 * 返回指定交叉表的查询条件描述.
 * 
 * 参数: cxtab=交叉表id
 * 				
 * 返回:javascript调用:cxtabConditionDesc=条件描述
 * 
 * rest调用: restResult={cxtabConditionDesc：条件描述}
 */
public class ReturnCxtabCondition extends Command {

	@Override
	public boolean internalTransaction(DefaultWebEvent event) {
		//自己管理事务
		return true;
	}

	public ValueHolder execute (DefaultWebEvent event)
			throws NDSException, RemoteException {
		Connection connection = null;
		QueryEngine engine = QueryEngine.getInstance();
		try { 
			connection = helper.getConnection (event);
			TableManager manager = TableManager.getInstance();
			User user = helper.getOperator(event);
			JSONObject jsonObj = (JSONObject)event.getParameterValue("jsonObject");
			int operatorId = user.getId();
			// A missing or non-int "cxtab" makes getInt throw, and the catch block wraps that in
			// an NDSException.
			int cxtabId = jsonObj.getInt("cxtab");
			
			String parentId;
			
			int processQueueId;
			String processQueueName;
			boolean isbackground;
			String name;
			int piColumnId;
			
//			查出交叉表对应的进程和进程队列
			List list = engine.doQueryList("select c.ad_processqueue_id, q.name , c.isbackground,c.name,"
					 + "c.pre_procedure,c.AD_PI_COLUMN_ID, ad_table_id from ad_cxtab c, ad_processqueue q "
					 + "where q.id= c.ad_processqueue_id and c.id=?", new Object[] {cxtabId}, connection);
			// The inner join with ad_processqueue means a cross-tab with no matching queue also
			// lands here.
			if (list.size() == 0) {
				throw new NDSException("@parameter-error@:(cxtab=" + cxtabId + ")");
			}
			parentId = String.valueOf(engine.doQueryOne("select nvl(parent_id, id) from ad_cxtab where id=" + cxtabId, connection));
			// The indexes 0 to 6 follow the column order of the select above, and unreadable ints
			// default to -1.
			processQueueId = Tools.getInt(((List)list.get(0)).get(0), -1);
			
			processQueueName = (String)((List)list.get(0)).get(1);
			isbackground = Tools.getYesNo(((List)list.get(0)).get(2), true);
			name = (String)((List)list.get(0)).get(3);
			String pre_procedure = (String)((List)list.get(0)).get(4);
			piColumnId = Tools.getInt(((List)list.get(0)).get(5), -1);
			
			int tableId = Tools.getInt(((List)list.get(0)).get(6), -1);
			Table table = TableManager.getInstance().getTable(tableId);
			
			JSONObject queryJobj = new JSONObject();
			queryJobj.put("qlcid", -1);
			queryJobj.put("table", tableId);
			// The cxtabInput object is flattened into a URL query string, which is parsed back
			// into name/value pairs at the pre-procedure branch.
			queryJobj.put("param_str", JSONUtils.toURLQuery(jsonObj.getJSONObject("cxtabInput")));
			
			// Looks up the CxtabRunner process by class name and falls back to -1 if it cannot be
			// read.
			int paid = Tools.getInt(engine.doQueryOne("select id from ad_process where classname='nds.process.CxtabRunner' and isactive='Y'", connection), -1);
			List paraList = engine.doQueryList("select name, valuetype,nullable,orderno from ad_process_para where ad_process_id="+paid+" order by orderno asc", connection);
			Map<String, Object> params = new HashMap<String, Object>();
			QueryRequestImpl query = null;
			String conditions = null;
			// With no pre-procedure, the condition text comes only from the parsed query's
			// getParamDesc below.
			if (Validator.isNull(pre_procedure)) {
				QuerySession qs = event.getQuerySession();
				// A fresh query session is created when the event carries none.
				if ( qs == null ) {
					qs = QueryUtils.createQuerySession( operatorId, user.getSecurityGrade(), "EXECUTECXTAB", event.getLocale() ) ;
				}
				query = AjaxUtils.parseQuery ( queryJobj, qs, operatorId, event.getLocale()) ;
				
			} else {
				// A new ad_pinstance sequence value ties the query to one instance; for example,
				// 1234 gives the filter "=1234" on the pi column.
				int instanceId = engine.getSequence("ad_pinstance");
				
				Expression expression = null;
				if (piColumnId != -1) {
					expression = new Expression( new ColumnLink( new int[]{piColumnId} ), "="+instanceId, null) ;
				} else {
					//piColumnId　丢失
					logger.debug("find ad_pi_column_id=-1 for cxtab id=" + cxtabId);
				}
				
				// When piColumnId is -1, the expression is null and the query is built without the
				// instance filter.
				query = ExecuteCxtab.constructQuery(table, event.getQuerySession(), operatorId, event.getLocale(), expression) ;
				
				String param_str = queryJobj.optString("param_str");
				// If param_str is empty, conditions stays null and the query's own description is
				// used instead.
				if(Validator.isNotNull(param_str)){
					CGIParser parser = new CGIParser(param_str, "UTF-8") ;
					Enumeration paramNames = parser.getParameterNames() ;
					Map parameters = new HashMap () ;
					while (paramNames.hasMoreElements()) {
						String paramName = (String)paramNames.nextElement();
						parameters.put(paramName, parser.getParameter(paramName)) ;
					}
					conditions = ExecuteCxtab.addJparams(paraList, params, cxtabId, parameters, event.getQuerySession(), operatorId, event.getLocale(), connection);
				}
			} 
			
			
			
			
			if(conditions == null) {
				conditions = query.getParamDesc( true ) ;
			}
			
			// A null or empty description is reported as "*".
			if(Validator.isNull(conditions)) {
				conditions = "*";
			}
			
			ValueHolder holder =  new ValueHolder () ;
			// The same text goes under a plain key for JavaScript callers and inside restResult
			// for REST callers.
			holder.put("cxtabConditionDesc", conditions);
			
			JSONObject jrt = new JSONObject();
			jrt.put("cxtabConditionDesc", conditions);
			holder.put("restResult", jrt);
			
			return holder;
		}
		catch (Throwable t) {
			if (t instanceof NDSException) {
				throw (NDSException)t;
			}
			throw new NDSException (t.getMessage(), t) ;
		}
		finally {
			// Errors while closing are swallowed so they cannot replace the returned holder or the
			// exception already thrown.
			try {
				if (connection != null) {
					helper.closeConnection (connection, event);
				}
			} catch (Exception ignored) {
			}
		}
	}
}
