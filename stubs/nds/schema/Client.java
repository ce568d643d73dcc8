package nds.schema;

/**
 * Stand-in for the Portal's client (tenant), a row of ad_client.
 */
public class Client {
	private final String domain;

	Client(String domain) {
		this.domain = domain;
	}

	public String getDomain() {
		return domain;
	}
}
