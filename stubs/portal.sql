-- The Portal stand-in's own part of a new database (after schema.sql): the one shared sequence, the functions
-- and procedures H2 lacks (Java bodies in nds.query.OracleSQL), and the dictionary of the tables the
-- extension looks up by name. A monitored table gets its rows in ad_table and ad_column the same way.
create sequence seq_portal start with 1000;
create alias get_sequences for 'nds.query.OracleSQL.getSequences';
create alias to_number for 'nds.query.OracleSQL.toNumber';
create alias u_message_check for 'nds.query.OracleSQL.uMessageCheck';

-- ad_column.ref_table_id: the table a reference column points at; isak='Y': the table's alternate key
create table ad_table (id number(10) primary key, name varchar2(80), realname varchar2(80), description varchar2(255));
create table ad_column (id number(10) primary key, ad_table_id number(10), name varchar2(80), ref_table_id number(10),
  isak char(1) default 'N');
-- web actions (ExecuteWebAction): scripts names the procedure run on each object
create table ad_action (id number(10) primary key, name varchar2(80), scripts varchar2(80));

insert into ad_table (id, name, realname, description) values (1, 'USERS', 'USERS', 'Users');
insert into ad_column (id, ad_table_id, name, isak) values (1, 1, 'ID', 'N');
insert into ad_column (id, ad_table_id, name, isak) values (2, 1, 'NAME', 'Y');
insert into ad_column (id, ad_table_id, name) values (3, 1, 'TRUENAME');
insert into ad_column (id, ad_table_id, name) values (4, 1, 'EMAILUSER');
insert into ad_column (id, ad_table_id, name) values (5, 1, 'ISACTIVE');
insert into ad_column (id, ad_table_id, name) values (6, 1, 'AD_CLIENT_ID');
insert into ad_table (id, name, realname, description) values (2, 'U_RECIPIENT', 'U_RECIPIENT', 'Recipients');
insert into ad_column (id, ad_table_id, name) values (11, 2, 'ID');
insert into ad_column (id, ad_table_id, name, isak) values (12, 2, 'DESCRIPTION', 'Y');
insert into ad_column (id, ad_table_id, name, ref_table_id) values (13, 2, 'USER_ID', 1);
insert into ad_column (id, ad_table_id, name) values (14, 2, 'ADDR_PHONE');
insert into ad_column (id, ad_table_id, name) values (15, 2, 'ADDR_EMAIL');
insert into ad_column (id, ad_table_id, name) values (16, 2, 'AD_CLIENT_ID');
