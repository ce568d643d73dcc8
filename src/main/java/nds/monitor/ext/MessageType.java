/*
 * Defines message channels, each pairing a type code, a numeric code and the name of the column
 * holding its recipient address.
 */
package nds.monitor.ext;

public enum MessageType {
  SMS("sms", 1, "addr_phone"),
  NOTICE("notice", 2, "user_id"),
  MAIL("mail", 3, "addr_email"),
  CHAT("chat", 0, "user_id"),
  SMS2("sms2", 4, "addr_phone"),
  MMS("mms", 5, "addr_phone");
  
  private String addrColumnName;
  private String type;
  /**
   * Own numeric code, not declaration position: CHAT holds 0 though Enum.ordinal() gives it 3.
   */
  private int ordinal;
  private MessageType(String type, int ord, String addrColName){
    this.type=type;
    this.ordinal=ord;
    this.addrColumnName=addrColName;
  }
  
  public final String getAddrssColumnName(){
    return this.addrColumnName;
  }
  public final int getOrdinal(){
    return this.ordinal;
  }
  public final String getType(){
    return this.type;
  }
  /**
   * Matches exact, case-sensitive type codes; null or any other string throws.
   */
  public static MessageType parse(String s){
    if("sms".equals(s))return SMS;
    if("sms2".equals(s))return SMS2;
    if("notice".equals(s))return NOTICE;
    if("mail".equals(s))return MAIL;
    if("chat".equals(s))return CHAT;
    if("mms".equals(s))return MMS;
    throw new IllegalArgumentException("type "+s+" is not supported");
  }
}
