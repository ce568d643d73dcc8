package nds.control.util;

import java.util.List;

import nds.query.QueryEngine;
import nds.query.QueryException;
import nds.security.User;
import nds.util.Tools;

/**
 * Stand-in for the Portal's user lookup: reads users and ad_client.
 */
public class SecurityUtils {
	public static User getUser(int id) throws QueryException {
		List rows = QueryEngine.getInstance().doQueryList("select u.id, u.ad_client_id, u.name, c.domain, u.sgrade from users u, ad_client c where c.id(+)=u.ad_client_id and u.id=?",
				new Object[] { id });
		if (rows.isEmpty()) {
			throw new QueryException("User id=" + id + " not found");
		}
		List row = (List) rows.get(0);
		return new User(id, Tools.getInt(row.get(1), -1), (String) row.get(2), (String) row.get(3), Tools.getInt(row.get(4), 0));
	}
}
