package nds.security;

/**
 * Stand-in for the Portal's user, a row of users with the domain of its client.
 */
public class User {
	public int id;
	public int adClientId;
	public String name;
	public String clientDomain;
	private final int securityGrade;

	public User(int id, int adClientId, String name, String clientDomain, int securityGrade) {
		this.id = id;
		this.adClientId = adClientId;
		this.name = name;
		this.clientDomain = clientDomain;
		this.securityGrade = securityGrade;
	}

	public int getId() {
		return id;
	}

	public String getClientDomain() {
		return clientDomain;
	}

	public int getSecurityGrade() {
		return securityGrade;
	}
}
