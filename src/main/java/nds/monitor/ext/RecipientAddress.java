/*
 * Holds one recipient of a message: either an address ready to send to, or a recipient id with
 * phone, email and user id, together with whether it is a TO or a CC entry. The two constructors
 * fill different fields, so for one form the getters of the other return null or 0. Equality and
 * hashing use only the recipient id and the position, so the same recipient can be held once as TO
 * and once as CC in a hash set.
 */
package nds.monitor.ext;

/** 
 * 收件人地址, 可以为立即发送的地址, 也可以为收件管理的用户id.
 */
public class RecipientAddress  {
	public static final int POSITION_TO = 1;
	public static final int POSITION_CC = 2;
	/**
	 * 收件人id, 如果在user下为user_id, 不在user下为u_recipient
	 */
	private int recipientId;
	
	/**
	 * 收件人入口记录描述
	 */
	private String desc;
	
	/**
	 * 电邮地址, 如果为id方式, 此项无效
	 */
	private String address;
	
	/**
	 * 用户的手机号码
	 */
	private String phone;
	
	/**
	 * 用户的email号码
	 */
	private String email;
	
	/**
	 * 用户的id
	 */
	private int userId;


	/**
	 * 收件位置, POSITION_TO=收件位置, POSITION_CC=抄送
	 */
	private int position;
	
	/**
	 * Address form: phone and email stay null and userId stays 0.
	 */
	public RecipientAddress(int id, String desc, String address, int position) {
		this.recipientId = id;
		this.desc = desc;
		this.address = address;
		this.position = position;
	}
	
	/**
	 * @param userId 如果不存在用户id, 则写0
	 */
	public RecipientAddress(int id, String desc, String phone, String email, int userId, int position) {
		this.recipientId = id;
		this.desc = desc;
		this.phone = phone;
		this.email = email;
		this.userId = userId;
		this.position = position;
	}

	public String getAddress() {
		return address;
	}
	
	public int getPosition() {
		return position;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public int getUserId() {
		return userId;
	}

	public String getDesc() {
		return desc;
	}

	public int getRecipientId() {
		return recipientId;
	}
	
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof RecipientAddress)) {
			return false;
		}
		RecipientAddress x = (RecipientAddress)obj;
		// Desc, address, phone and email are ignored, e.g. two entries with id 5 and position TO
		// are equal even if their phones differ.
		if (x.getRecipientId() == getRecipientId() && x.position == position) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 与equals一致: id与收件位置
	 */
	public int hashCode() {
		// E.g. id 5 with POSITION_CC gives 31*5+2 = 157; objects that are equal always get the
		// same hash.
		return 31 * recipientId + position;
	}
	
	/**
	 * 仅返回id
	 */
	public String toString() {
		return "recipient=" + getRecipientId();
	}
}
