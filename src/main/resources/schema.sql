-- Tables of the messaging and monitor extension, with the columns its code reads and writes.
create table ad_client (id number(10) primary key, name varchar2(80), domain varchar2(80));
create table users (id number(10) primary key, ad_client_id number(10), name varchar2(80), truename varchar2(80),
  emailuser varchar2(255), sgrade number(3), isactive char(1) default 'Y');
create table u_recipient (id number(10) primary key, ad_client_id number(10), description varchar2(255),
  user_id number(10), addr_phone varchar2(80), addr_email varchar2(255));
create table u_message (id number(10) primary key, ad_client_id number(10), ad_org_id number(10), msgtype varchar2(10),
  priorityrule varchar2(10), subject varchar2(255), body_text clob, body_html clob, attachurl varchar2(255),
  attachfilename varchar2(255), attachcontype varchar2(80), recipient_cnt number(10), success_cnt number(10),
  state char(1), errmsg varchar2(2000), ad_monitor_id number(10), eventinfo varchar2(255), scheduletime date,
  handletime date, ownerid number(10), modifierid number(10), creationdate date, modifieddate date, isactive char(1));
create table u_message_addr (id number(10) primary key, ad_client_id number(10), ad_org_id number(10),
  u_message_id number(10), u_recipient_id number(10), addr varchar2(255), description varchar2(255), rectype char(1),
  state char(1), ownerid number(10), modifierid number(10), creationdate date, modifieddate date, isactive char(1));
create table u_note (id number(10) primary key, ad_client_id number(10), ad_org_id number(10), isactive char(1),
  no varchar2(80), title varchar2(255), priorityrule varchar2(10), user_id number(10), startdate number(8),
  ownerid number(10), modifierid number(10), creationdate date, modifieddate date, docstatus varchar2(10),
  fileurl varchar2(255), description clob);
create table u_notice2 (id number(10) primary key, ad_client_id number(10), no varchar2(80), msgtype varchar2(10),
  priorityrule varchar2(10), title varchar2(255), recipients clob, description clob, fileurl varchar2(255),
  scheduletime date, handletime date, recipient_cnt number(10), status number(1), ownerid number(10),
  modifierid number(10), modifieddate date);
create table u_mms (id number(10) primary key, ad_client_id number(10), no varchar2(80), priorityrule varchar2(10),
  title varchar2(255), recipients clob, scheduletime date, handletime date, recipient_cnt number(10), status number(1),
  ownerid number(10), modifierid number(10), modifieddate date,
  img1 varchar2(255), txt1 varchar2(2000), img2 varchar2(255), txt2 varchar2(2000), img3 varchar2(255), txt3 varchar2(2000),
  img4 varchar2(255), txt4 varchar2(2000), img5 varchar2(255), txt5 varchar2(2000), img6 varchar2(255), txt6 varchar2(2000),
  img7 varchar2(255), txt7 varchar2(2000), img8 varchar2(255), txt8 varchar2(2000), img9 varchar2(255), txt9 varchar2(2000),
  img10 varchar2(255), txt10 varchar2(2000));
create table ad_monitor (id number(10) primary key, ad_client_id number(10), monitor_type varchar2(10),
  check_type varchar2(10), props clob, ownerid number(10), ad_queue_id number(10), ad_table_id number(10),
  record_id number(10), timeout date, lastdate number(8), worktimes number(10), isactive char(1) default 'Y');
create table ad_monitor_log (id number(10) primary key, message varchar2(2000), ad_client_id number(10),
  creationdate date, ad_monitor_id number(10), ad_table_id number(10), record_id number(10));
create table ad_param (ad_client_id number(10), name varchar2(80), value varchar2(2000));
create table ad_processqueue (id number(10) primary key, name varchar2(80));
create table ad_pinstance (id number(10) primary key, ad_processqueue_id number(10));
create table ad_process (id number(10) primary key, classname varchar2(255), isactive char(1));
create table ad_process_para (ad_process_id number(10), name varchar2(80), valuetype varchar2(20), nullable char(1),
  orderno number(5));
create table ad_cxtab (id number(10) primary key, parent_id number(10), name varchar2(80), ad_table_id number(10),
  ad_processqueue_id number(10), isbackground char(1), pre_procedure varchar2(80), ad_pi_column_id number(10));
create table au_phase (id number(10) primary key, au_process_id number(10), orderno number(5));
create table au_phaseinstance (id number(10) primary key, au_process_id number(10), au_phase_id number(10),
  ad_table_id number(10), record_id number(10));
create table au_pi_user (au_pi_id number(10), ad_user_id number(10), state char(1));
