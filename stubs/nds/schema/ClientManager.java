package nds.schema;

import nds.query.QueryEngine;
import nds.query.QueryException;

/**
 * Stand-in for the Portal's client registry: reads ad_client(id, domain).
 */
public class ClientManager {
	private static final ClientManager instance = new ClientManager();

	public static ClientManager getInstance() {
		return instance;
	}

	public Client getClient(int id) throws QueryException {
		Object domain = QueryEngine.getInstance().doQueryOne("select domain from ad_client where id=?", new Object[] { id });
		if (domain == null) {
			throw new QueryException("Client id=" + id + " not found");
		}
		return new Client((String) domain);
	}
}
