-- Stand-in for the monitored ERP database (version 6.5 on Oracle 19c, or on SQL Server 2019):
-- data of a small company group, built by stubs.db.ErpDbStub into H2 (Oracle and MSSQLServer mode).
-- Only the tables and columns that the inspection targets query. Dates are kept as 'yyyy-MM-dd HH:mm:ss'
-- text like the ERP does, and the business rows are spread over the two years before the build date.
-- The 5.x tables at the end are empty and the 5.x columns of the shared tables are null: they only let the
-- statements of the 5.x branches run.

-- ===== Oracle dictionary: SYS tables, and the views a schema user sees without prefix =====
create schema sys;
create table sys.v_$instance(instance_name varchar(16), host_name varchar(64), version varchar(17), status varchar(12));
insert into sys.v_$instance values('erpdb', 'erpdb01', '19.0.0.0.0', 'OPEN');
create table sys.v_$version(banner varchar(80));
insert into sys.v_$version values
('Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production'),
('PL/SQL Release 19.0.0.0.0 - Production'),
('CORE	19.0.0.0.0	Production'),
('TNS for Linux: Version 19.0.0.0.0 - Production'),
('NLSRTL Version 19.0.0.0.0 - Production');
create table sys.v_$parameter(name varchar(80), value varchar(512));
insert into sys.v_$parameter values
('audit_trail', 'DB'), ('db_cache_size', '6442450944'), ('db_writer_processes', '2'),
('java_pool_size', '134217728'), ('large_pool_size', '134217728'), ('memory_max_target', '0'),
('memory_target', '0'), ('open_cursors', '2000'), ('optimizer_dynamic_sampling', '2'),
('optimizer_index_cost_adj', '40'), ('pga_aggregate_target', '2147483648'), ('processes', '1000'),
('sga_max_size', '10737418240'), ('sga_target', '10737418240'), ('shared_pool_size', '2147483648'),
('workarea_size_policy', 'AUTO'), ('db_block_size', '8192'), ('sessions', '1524');
create table sys.v_$sql(sql_id varchar(13), address varchar(16), sql_text varchar(1000));
insert into sys.v_$sql values
('9babjv8yq8ru3', '000000007A3C2E18', 'BEGIN DBMS_OUTPUT.GET_LINES(:LINES, :NUMLINES); END;'),
('0k8522rmdzg4k', '000000007B1D04C0', 'select privilege# from sysauth$ where (grantee#=:1 or grantee#=1) and privilege#>0');
create table sys.dba_data_files(file_name varchar(513), tablespace_name varchar(30), bytes double precision, maxbytes double precision, autoextensible varchar(3));
insert into sys.dba_data_files values
('/u01/oradata/ERPDB/system01.dbf', 'SYSTEM', 1048576000, 34359721984, 'YES'),
('/u01/oradata/ERPDB/sysaux01.dbf', 'SYSAUX', 2097152000, 34359721984, 'YES'),
('/u01/oradata/ERPDB/undotbs01.dbf', 'UNDOTBS1', 4194304000, 34359721984, 'YES'),
('/u01/oradata/ERPDB/users01.dbf', 'USERS', 5242880, 34359721984, 'YES'),
('/u01/oradata/ERPDB/nnc_data01_1.dbf', 'NNC_DATA01', 32212254720, 0, 'NO'),
('/u01/oradata/ERPDB/nnc_data01_2.dbf', 'NNC_DATA01', 21475139584, 34359721984, 'YES'),
('/u01/oradata/ERPDB/nnc_data02_1.dbf', 'NNC_DATA02', 10738475008, 34359721984, 'YES'),
('/u01/oradata/ERPDB/nnc_data03_1.dbf', 'NNC_DATA03', 4295057408, 0, 'NO'),
('/u01/oradata/ERPDB/nnc_index01_1.dbf', 'NNC_INDEX01', 21476990976, 34359721984, 'YES'),
('/u01/oradata/ERPDB/nnc_index02_1.dbf', 'NNC_INDEX02', 5368750080, 34359721984, 'YES'),
('/u01/oradata/ERPDB/nnc_index03_1.dbf', 'NNC_INDEX03', 2147508224, 0, 'NO');
create table sys.dba_free_space(tablespace_name varchar(30), file_id int, bytes double precision);
insert into sys.dba_free_space values
('SYSTEM', 1, 10485760), ('SYSAUX', 2, 104857600), ('UNDOTBS1', 3, 3145728000), ('USERS', 4, 3145728),
('NNC_DATA01', 5, 1073741824), ('NNC_DATA01', 6, 3221225472), ('NNC_DATA02', 7, 5368709120),
('NNC_DATA03', 8, 214748364), ('NNC_INDEX01', 9, 9663676416), ('NNC_INDEX02', 10, 2684354560),
('NNC_INDEX03', 11, 1610612736);
create table sys.dba_jobs(job int, schema_user varchar(128), last_date timestamp, next_date timestamp, failures int, broken varchar(1), what varchar(4000));
insert into sys.dba_jobs values
(21, 'ERP65', dateadd('HOUR', -26, date_trunc('DAY', current_timestamp)), dateadd('HOUR', 142, date_trunc('DAY', current_timestamp)), 0, 'N', 'ANALYZE_TB;'),
(22, 'ERP65', dateadd('HOUR', -3, date_trunc('DAY', current_timestamp)), dateadd('HOUR', 21, date_trunc('DAY', current_timestamp)), 0, 'N', 'SP_CLEAR_TEMP_TABLES;');
create view dba_data_files as select * from sys.dba_data_files;
create view dba_free_space as select * from sys.dba_free_space;
create view dba_jobs as select * from sys.dba_jobs;
-- the schema's own tables: row counts from the live tables, a 64 KB extent per 256 rows
create view user_tables as select table_name, row_count_estimate as num_rows, 'NNC_DATA01' as tablespace_name
from information_schema.tables where table_schema = 'PUBLIC' and table_type = 'BASE TABLE';
create view tabs as select * from user_tables;
create view user_segments as select table_name as segment_name, 'TABLE' as segment_type, 'NNC_DATA01' as tablespace_name,
cast((trunc(row_count_estimate / 256) + 1) * 65536 as double precision) as bytes from information_schema.tables where table_schema = 'PUBLIC' and table_type = 'BASE TABLE';

-- ===== SQL Server catalog =====
create table sys.databases(name varchar(128), database_id int, compatibility_level int, is_auto_create_stats_on int, is_auto_update_stats_on int, is_auto_update_stats_async_on int);
insert into sys.databases values ('master', 1, 150, 1, 1, 0), ('tempdb', 2, 150, 1, 1, 0), ('msdb', 4, 150, 1, 1, 0), ('erpdb', 5, 150, 1, 1, 0);
create table sys.configurations(configuration_id int, name varchar(35), value int, value_in_use int);
insert into sys.configurations values (1539, 'max degree of parallelism', 1, 1), (1544, 'max server memory (MB)', 12288, 12288), (103, 'user connections', 0, 0);
create table sys.server_properties(name varchar(128), value varchar(128));
insert into sys.server_properties values ('ProductVersion', '15.0.2000.5'), ('ProductLevel', 'RTM'), ('Edition', 'Enterprise Edition (64-bit)'), ('MachineName', 'ERPDB01');
create alias serverproperty for 'stubs.db.ErpDbStub.serverProperty';

-- ===== ERP product and patch versions =====
create table sm_product_version(productcode varchar(20), productname varchar(60), version varchar(20), installdate varchar(19), dr int, ts varchar(19));
insert into sm_product_version values
('1001', '客户化', '6.5', '2021-03-15 10:12:40', 0, '2021-03-15 10:12:40'),
('1002', '基础数据', '6.5', '2021-03-15 10:12:41', 0, '2021-03-15 10:12:41'),
('1003', '组织管理', '6.5', '2021-03-15 10:12:41', 0, '2021-03-15 10:12:41'),
('2002', '总账', '6.5', '2021-03-15 10:14:02', 0, '2021-03-15 10:14:02'),
('2006', '应收管理', '6.5', '2021-03-15 10:14:30', 0, '2021-03-15 10:14:30'),
('2008', '应付管理', '6.5', '2021-03-15 10:14:31', 0, '2021-03-15 10:14:31'),
('2012', '固定资产', '6.5', '2021-03-15 10:15:10', 0, '2021-03-15 10:15:10'),
('2014', '存货核算', '6.5', '2021-03-15 10:15:40', 0, '2021-03-15 10:15:40'),
('4004', '采购管理', '6.5', '2021-03-15 10:16:22', 0, '2021-03-15 10:16:22'),
('4006', '销售管理', '6.5', '2021-03-15 10:16:50', 0, '2021-03-15 10:16:50'),
('4008', '库存管理', '6.5', '2021-03-15 10:17:18', 0, '2021-03-15 10:17:18');
create table sm_patch_version(productcode varchar(20), patchversion varchar(20), patchname varchar(100), installdate varchar(19), dr int, ts varchar(19));
insert into sm_patch_version values
('1001', '6.3', '6.3升级补丁', '2021-03-14 21:40:05', 0, '2021-03-14 21:40:05'),
('1002', '6.3', '6.3升级补丁', '2021-03-14 21:40:07', 0, '2021-03-14 21:40:07'),
('2002', '6.5', '总账凭证打印补丁', '2023-06-02 19:05:33', 0, '2023-06-02 19:05:33');

-- ===== organisations, users, base data =====
create table org_orgs(pk_org varchar(20), code varchar(40), name varchar(200), pk_fatherorg varchar(20), isbusinessunit varchar(1), pk_currtype varchar(20), dr int, ts varchar(19));
insert into org_orgs values
('GLOBLE00000000000000', 'global', '全局', null, 'N', '1002Z0100000000001K1', 0, '2021-03-15 10:30:00'),
('0001A1100000000000GP', '01', '远航科技集团', null, 'N', '1002Z0100000000001K1', 0, '2021-03-15 10:31:00'),
('0001A1100000000000O1', '0101', '远航科技集团本部', '0001A1100000000000GP', 'Y', '1002Z0100000000001K1', 0, '2021-03-15 10:32:00'),
('0001A1100000000000O2', '0102', '远航华东销售有限公司', '0001A1100000000000GP', 'Y', '1002Z0100000000001K1', 0, '2021-03-15 10:33:00'),
('0001A1100000000000O3', '0103', '远航精密制造有限公司', '0001A1100000000000GP', 'Y', '1002Z0100000000001K1', 0, '2021-04-20 14:05:00'),
('0001A1100000000000R1', '0101CB', '集团本部成本域', '0001A1100000000000O1', 'N', '1002Z0100000000001K1', 0, '2021-03-16 09:00:00'),
('0001A1100000000000R2', '0102CB', '华东销售成本域', '0001A1100000000000O2', 'N', '1002Z0100000000001K1', 0, '2021-03-16 09:01:00'),
('0001A1100000000000R3', '0103CB', '精密制造成本域', '0001A1100000000000O3', 'N', '1002Z0100000000001K1', 0, '2021-04-20 14:10:00');
create table org_corp(pk_corp varchar(20), code varchar(40), name varchar(200), pk_fatherorg varchar(20), enablestate int, dr int, ts varchar(19));
insert into org_corp select pk_org, code, name, '~', 2, 0, ts from org_orgs where isbusinessunit = 'Y';
create table org_financeorg(pk_financeorg varchar(20), code varchar(40), name varchar(200), islastversion varchar(1), dr int, ts varchar(19));
insert into org_financeorg select pk_org, code, name, 'Y', 0, ts from org_orgs where isbusinessunit = 'Y';
create table org_costregion(pk_costregion varchar(20), pk_org varchar(20), code varchar(40), name varchar(200), dr int, ts varchar(19));
insert into org_costregion select pk_org, pk_fatherorg, code, name, 0, ts from org_orgs where code like '%CB';
create table bd_currtype(pk_currtype varchar(20), code varchar(40), name varchar(60), dr int, ts varchar(19));
insert into bd_currtype values ('1002Z0100000000001K1', 'CNY', '人民币', 0, '2021-03-15 10:12:41'),
('1002Z0100000000001K3', 'USD', '美元', 0, '2021-03-15 10:12:41'), ('1002Z0100000000001K5', 'EUR', '欧元', 0, '2021-03-15 10:12:41');
create table sm_user(cuserid varchar(20), user_code varchar(40), user_name varchar(200), pk_org varchar(20), dr int, ts varchar(19));
insert into sm_user values
('1001A1100000000000U1', 'zhangmin', '张敏', '0001A1100000000000O1', 0, '2021-03-16 10:00:00'),
('1001A1100000000000U2', 'liqiang', '李强', '0001A1100000000000O1', 0, '2021-03-16 10:00:00'),
('1001A1100000000000U3', 'wangfang', '王芳', '0001A1100000000000O2', 0, '2021-03-16 10:00:00'),
('1001A1100000000000U4', 'zhaolei', '赵磊', '0001A1100000000000O3', 0, '2021-04-21 09:00:00'),
('1001A1100000000000U5', 'chenjing', '陈静', '0001A1100000000000O3', 0, '2021-04-21 09:00:00');
create table bd_cust_supplier(pk_cust_sup varchar(20), code varchar(40), name varchar(300), custsuptype int, dr int, ts varchar(19));
insert into bd_cust_supplier values
('1001A1100000000000C1', 'C0001', '苏州恒通电子有限公司', 0, 0, '2021-03-20 10:00:00'),
('1001A1100000000000C2', 'C0002', '杭州明达商贸有限公司', 0, 0, '2021-03-20 10:00:00'),
('1001A1100000000000C3', 'C0003', '南京新元科技股份有限公司', 0, 0, '2021-05-11 10:00:00'),
('1001A1100000000000C4', 'S0001', '无锡华钢材料有限公司', 1, 0, '2021-03-20 10:00:00'),
('1001A1100000000000C5', 'S0002', '宁波精工五金有限公司', 1, 0, '2021-03-20 10:00:00'),
('1001A1100000000000C6', 'S0003', '上海联创包装有限公司', 1, 0, '2021-06-02 10:00:00');
create table bd_material(pk_material varchar(20), code varchar(40), name varchar(200), materialspec varchar(200), dr int, ts varchar(19));
insert into bd_material values
('1001A1100000000000M1', '010001', '冷轧钢板', '1.5mm', 0, '2021-03-20 11:00:00'),
('1001A1100000000000M2', '010002', '铝合金型材', '6063-T5', 0, '2021-03-20 11:00:00'),
('1001A1100000000000M3', '020001', '伺服电机', '750W', 0, '2021-03-20 11:00:00'),
('1001A1100000000000M4', '020002', '控制主板', 'V2.1', 0, '2021-03-20 11:00:00'),
('1001A1100000000000M5', '030001', '精密减速机', 'PLF060', 0, '2021-03-20 11:00:00'),
('1001A1100000000000M6', '030002', '自动化装配单元', 'AU-200', 0, '2021-04-25 11:00:00'),
('1001A1100000000000M7', '090001', '包装纸箱', '600*400*400', 0, '2021-03-20 11:00:00');

-- accounting periods: the two years before this one and this year
create table bd_accperiod(pk_accperiod varchar(20), periodyear varchar(4), dr int, ts varchar(19));
insert into bd_accperiod select 'ACCPERIOD00000' || formatdatetime(dateadd('YEAR', x, dateadd('YEAR', -2, date_trunc('YEAR', current_date))), 'yyyy') || '00',
formatdatetime(dateadd('YEAR', x, dateadd('YEAR', -2, date_trunc('YEAR', current_date))), 'yyyy'), 0, '2021-03-15 10:40:00' from system_range(0, 2);
create table bd_accperiodmonth(pk_accperiodmonth varchar(20), pk_accperiod varchar(20), accperiodmth varchar(2), month varchar(2), yearmth varchar(7), begindate varchar(19), enddate varchar(19), dr int, ts varchar(19));
insert into bd_accperiodmonth select 'ACCPERIODMTH00' || formatdatetime(m, 'yyyyMM'), 'ACCPERIOD00000' || formatdatetime(m, 'yyyy') || '00',
formatdatetime(m, 'MM'), formatdatetime(m, 'MM'), formatdatetime(m, 'yyyy-MM'), formatdatetime(m, 'yyyy-MM-dd') || ' 00:00:00',
formatdatetime(dateadd('DAY', -1, dateadd('MONTH', 1, m)), 'yyyy-MM-dd') || ' 23:59:59', 0, '2021-03-15 10:40:00'
from (select dateadd('MONTH', x, dateadd('YEAR', -2, date_trunc('YEAR', current_date))) as m from system_range(0, 35));

-- modules: registry, enabled modules per organisation and their start periods
create table dap_dapsystem(moduleid varchar(20), systypename varchar(60), funcode varchar(20), dr int, ts varchar(19));
insert into dap_dapsystem values ('2002', '总账', '2002', 0, '2021-03-15 10:12:41'), ('2006', '应收管理', '2006', 0, '2021-03-15 10:12:41'),
('2008', '应付管理', '2008', 0, '2021-03-15 10:12:41'), ('2011', '费用管理', '2011', 0, '2021-03-15 10:12:41'),
('2012', '固定资产', '2012', 0, '2021-03-15 10:12:41'), ('2014', '存货核算', '2014', 0, '2021-03-15 10:12:41'),
('4004', '采购管理', '4004', 0, '2021-03-15 10:12:41'), ('4006', '销售管理', '4006', 0, '2021-03-15 10:12:41'),
('4008', '库存管理', '4008', 0, '2021-03-15 10:12:41');
create table org_moduleperiod(pk_org varchar(20), moduleid varchar(20), pk_accperiod varchar(20), dr int, ts varchar(19));
insert into org_moduleperiod select o.pk_org, s.moduleid,
formatdatetime(dateadd('YEAR', case when o.pk_org like '%O3' then -1 else -2 end, date_trunc('YEAR', current_date)), 'yyyy-MM'), 0, '2021-03-16 11:00:00'
from org_orgs o, dap_dapsystem s where o.isbusinessunit = 'Y' and not (o.pk_org like '%O2' and s.moduleid in ('2012', '2014', '4008'));
create table sm_createcorp(pk_org varchar(20), funccode varchar(20), pk_corp varchar(20), accountyear varchar(4), accountmonth varchar(2), dr int, ts varchar(19));
insert into sm_createcorp select pk_org, moduleid, pk_org, substr(pk_accperiod, 1, 4), substr(pk_accperiod, 6, 2), 0, ts from org_moduleperiod;

-- ===== general ledger =====
create table org_setofbook(pk_setofbook varchar(20), code varchar(40), name varchar(200), pk_standardcurr varchar(20), dr int, ts varchar(19));
insert into org_setofbook values ('0001A1100000000000S1', '0001', '集团基准账簿', '1002Z0100000000001K1', 0, '2021-03-16 09:30:00');
create table org_accountingbook(pk_accountingbook varchar(20), code varchar(40), name varchar(200), pk_relorg varchar(20), pk_setofbook varchar(20), pk_accountperiod varchar(20), pk_assetperiod varchar(20), dr int, ts varchar(19));
insert into org_accountingbook select replace(o.pk_org, 'O', 'B'), o.code || '-0001', o.name || '-基准账簿', o.pk_org, '0001A1100000000000S1',
'ACCPERIODMTH00' || replace(m.pk_accperiod, '-', ''), case when o.pk_org like '%O2' then null else 'ACCPERIODMTH00' || replace(m.pk_accperiod, '-', '') end, 0, o.ts
from org_orgs o, org_moduleperiod m where o.pk_org = m.pk_org and m.moduleid = '2002';
create table bd_vouchertype(pk_vouchertype varchar(20), code varchar(40), name varchar(60), vouchtypename varchar(60), dr int, ts varchar(19));
insert into bd_vouchertype values ('0001Z01000000000VT01', '01', '记账凭证', '记账凭证', 0, '2021-03-15 10:12:41'),
('0001Z01000000000VT02', '02', '收款凭证', '收款凭证', 0, '2021-03-15 10:12:41'), ('0001Z01000000000VT03', '03', '付款凭证', '付款凭证', 0, '2021-03-15 10:12:41');
create table bd_accchart(pk_accchart varchar(20), code varchar(40), name varchar(200), pk_org varchar(20), dr int, ts varchar(19));
insert into bd_accchart values ('1001Z01000000000ACC1', '0001', '企业会计准则科目表', 'GLOBLE00000000000000', 0, '2021-03-15 10:12:41'),
('1001A11000000000ACC2', '01', '远航集团科目表', '0001A1100000000000GP', 0, '2021-03-16 09:40:00');
create table bd_account(pk_account varchar(20), pk_accchart varchar(20), code varchar(40), name varchar(200), dr int, ts varchar(19));
insert into bd_account select '1001A1100000AC' || substr(c.pk_accchart, 20) || '0' || a.code, c.pk_accchart, a.code, a.name, 0, c.ts from bd_accchart c, (values
('1001', '库存现金'), ('1002', '银行存款'), ('1122', '应收账款'), ('1123', '预付账款'), ('1221', '其他应收款'), ('1403', '原材料'),
('1405', '库存商品'), ('1601', '固定资产'), ('1602', '累计折旧'), ('2202', '应付账款'), ('2203', '预收账款'), ('2211', '应付职工薪酬'),
('2221', '应交税费'), ('4001', '实收资本'), ('4103', '本年利润'), ('5001', '生产成本'), ('6001', '主营业务收入'), ('6401', '主营业务成本'),
('6601', '销售费用'), ('6602', '管理费用'), ('6603', '财务费用')) a(code, name);
create table bd_accasoa(pk_accasoa varchar(20), pk_account varchar(20), pk_accchart varchar(20), dispname varchar(200), dr int, ts varchar(19));
insert into bd_accasoa select replace(pk_account, '0AC', '0AS'), pk_account, pk_accchart, name, 0, ts from bd_account;
create table gl_initbuild(pk_accountingbook varchar(20), pk_glorgbook varchar(20), builtyear varchar(4), dr int, ts varchar(19));
insert into gl_initbuild select pk_accountingbook, null, substr(m.yearmth, 1, 4), 0, b.ts from org_accountingbook b, bd_accperiodmonth m where b.pk_accountperiod = m.pk_accperiodmonth and b.pk_relorg not like '%O3';
create table gl_syssettled(pk_accountingbook varchar(20), pk_glorgbook varchar(20), settledyear varchar(4), settledperiod varchar(2), settleddate varchar(19), dr int, ts varchar(19));
insert into gl_syssettled select pk_accountingbook, null, formatdatetime(dateadd('MONTH', -x, current_date), 'yyyy'), formatdatetime(dateadd('MONTH', -x, current_date), 'MM'),
formatdatetime(dateadd('DAY', 3, date_trunc('MONTH', dateadd('MONTH', 1 - x, current_date))), 'yyyy-MM-dd') || ' 17:42:10', 0, '2021-03-16 09:40:00'
from org_accountingbook, system_range(1, 2) where pk_relorg not like '%O3' and x = case when pk_relorg like '%O1' then 1 else 2 end;

-- business documents are drawn from these numbered dates: one every day or two over the last two years, in working hours
create table tmp_gen as select x as n, case mod(x, 3) when 1 then '0001A1100000000000O1' when 2 then '0001A1100000000000O2' else '0001A1100000000000O3' end as pk_org,
formatdatetime(dateadd('MINUTE', 480 + mod(x * 37, 540), dateadd('DAY', -mod(x * 13, 730), current_date)), 'yyyy-MM-dd HH:mm:ss') as d,
case when mod(x, 29) = 0 then 1 else 0 end as dr from system_range(1, 600);

create table gl_voucher(pk_voucher varchar(20), pk_accountingbook varchar(20), pk_org varchar(20), pk_vouchertype varchar(20), year varchar(4), period varchar(2), num int,
explanation varchar(300), voucherkind int, pk_prepared varchar(20), prepareddate varchar(19), pk_corp varchar(20), pk_glorgbook varchar(20), no int, dr int, ts varchar(19));
insert into gl_voucher select 'GLV' || lpad(n, 17, '0'), replace(pk_org, 'O', 'B'), pk_org, '0001Z01000000000VT0' || (mod(n, 3) + 1), substr(d, 1, 4), substr(d, 6, 2),
row_number() over (partition by pk_org, substr(d, 1, 7) order by d), case mod(n, 6) when 0 then '支付办公费' when 1 then '收到货款' when 2 then '计提本月工资'
when 3 then '采购原材料' when 4 then '结转销售成本' else '支付货款' end, case when mod(n, 23) = 0 then 2 when mod(n, 19) = 0 then 1 else 0 end,
'1001A1100000000000U' || (mod(n, 5) + 1), d, null, null, null, dr, d from tmp_gen where n <= 500 and pk_org not like '%O3' or n <= 500 and d >= formatdatetime(dateadd('YEAR', -1, date_trunc('YEAR', current_date)), 'yyyy-MM-dd');
create table gl_detail(pk_detail varchar(20), pk_voucher varchar(20), pk_accountingbook varchar(20), pk_org varchar(20), detailindex int, pk_accasoa varchar(20), pk_currtype varchar(20),
debitamount numeric(28, 8), localdebitamount numeric(28, 8), creditamount numeric(28, 8), localcreditamount numeric(28, 8), yearv varchar(4), periodv varchar(2),
voucherkindv int, pk_corp varchar(20), pk_glorgbook varchar(20), dr int, ts varchar(19));
insert into gl_detail select 'GLD' || lpad(g.n * 2 + x, 17, '0'), v.pk_voucher, v.pk_accountingbook, v.pk_org, x,
case x when 1 then '1001A1100000AS20' || case mod(g.n, 4) when 0 then '6602' when 1 then '1122' when 2 then '6601' else '1403' end else '1001A1100000AS201002' end,
'1002Z0100000000001K1', case x when 1 then round(200 + mod(g.n * 7919, 48000) + mod(g.n, 100) / 100.0, 2) else 0 end,
case x when 1 then round(200 + mod(g.n * 7919, 48000) + mod(g.n, 100) / 100.0, 2) else 0 end,
case x when 2 then round(200 + mod(g.n * 7919, 48000) + mod(g.n, 100) / 100.0, 2) else 0 end,
case x when 2 then round(200 + mod(g.n * 7919, 48000) + mod(g.n, 100) / 100.0, 2) else 0 end, v.year, v.period, v.voucherkind, null, null, v.dr, v.ts
from gl_voucher v, tmp_gen g, system_range(1, 2) where 'GLV' || lpad(g.n, 17, '0') = v.pk_voucher;
-- two entries the ledger checks find: local amount differs in the standard currency, and an amount with three decimals
update gl_detail set localdebitamount = localdebitamount + 0.01 where pk_voucher = 'GLV00000000000000077' and detailindex = 1;
update gl_detail set creditamount = creditamount + 0.005, localcreditamount = localcreditamount + 0.005 where pk_voucher = 'GLV00000000000000124' and detailindex = 2;

-- ===== receivables, payables, expenses, fixed assets =====
create table ar_recbill(pk_recbill varchar(20), pk_org varchar(20), billno varchar(40), billdate varchar(19), money numeric(28, 8), dr int, ts varchar(19));
insert into ar_recbill select 'ARR' || lpad(n, 17, '0'), pk_org, 'D0' || substr(d, 1, 4) || lpad(n, 6, '0'), d, 1000 + mod(n * 131, 90000), dr, d from tmp_gen where n <= 260;
create table ar_gatherbill(pk_gatherbill varchar(20), pk_org varchar(20), billno varchar(40), billdate varchar(19), money numeric(28, 8), dr int, ts varchar(19));
insert into ar_gatherbill select 'ARG' || lpad(n, 17, '0'), pk_org, 'F2' || substr(d, 1, 4) || lpad(n, 6, '0'), d, 1000 + mod(n * 137, 80000), dr, d from tmp_gen where mod(n, 4) <> 0 and n <= 300;
create table ap_payablebill(pk_payablebill varchar(20), pk_org varchar(20), billno varchar(40), billdate varchar(19), money numeric(28, 8), dr int, ts varchar(19));
insert into ap_payablebill select 'APP' || lpad(n, 17, '0'), pk_org, 'F1' || substr(d, 1, 4) || lpad(n, 6, '0'), d, 500 + mod(n * 149, 60000), dr, d from tmp_gen where mod(n, 3) <> 2 and n <= 330;
create table ar_recitem(pk_recitem varchar(20), pk_recbill varchar(20), pk_org varchar(20), billdate varchar(19), money numeric(28, 8), dr int, ts varchar(19));
insert into ar_recitem select 'ARRI' || lpad(cast(substr(pk_recbill, 4) as int) * 10 + x, 16, '0'), pk_recbill, pk_org, billdate, money / 2, dr, ts from ar_recbill, system_range(1, 3) where x <= 1 + mod(cast(substr(pk_recbill, 4) as int), 3);
create table ar_gatheritem(pk_gatheritem varchar(20), pk_gatherbill varchar(20), pk_org varchar(20), billdate varchar(19), money numeric(28, 8), dr int, ts varchar(19));
insert into ar_gatheritem select 'ARGI' || lpad(cast(substr(pk_gatherbill, 4) as int) * 10 + x, 16, '0'), pk_gatherbill, pk_org, billdate, money / 2, dr, ts from ar_gatherbill, system_range(1, 3) where x <= 1 + mod(cast(substr(pk_gatherbill, 4) as int), 3);
create table ap_payableitem(pk_payableitem varchar(20), pk_payablebill varchar(20), pk_org varchar(20), billdate varchar(19), money numeric(28, 8), dr int, ts varchar(19));
insert into ap_payableitem select 'APPI' || lpad(cast(substr(pk_payablebill, 4) as int) * 10 + x, 16, '0'), pk_payablebill, pk_org, billdate, money / 2, dr, ts from ap_payablebill, system_range(1, 3) where x <= 1 + mod(cast(substr(pk_payablebill, 4) as int), 3);
create table er_bxzb(pk_jkbx varchar(20), pk_org varchar(20), djbh varchar(40), djrq varchar(19), total numeric(28, 8), dwbm varchar(20), dr int, ts varchar(19));
insert into er_bxzb select 'ERB' || lpad(n, 17, '0'), pk_org, '264X' || substr(d, 1, 4) || lpad(n, 6, '0'), d, 80 + mod(n * 53, 6000), pk_org, dr, d from tmp_gen where n <= 400;
create table er_jkzb(pk_jkbx varchar(20), pk_org varchar(20), djbh varchar(40), djrq varchar(19), total numeric(28, 8), dwbm varchar(20), dr int, ts varchar(19));
insert into er_jkzb select 'ERJ' || lpad(n, 17, '0'), pk_org, '263X' || substr(d, 1, 4) || lpad(n, 6, '0'), d, 1000 + mod(n * 71, 20000), pk_org, dr, d from tmp_gen where mod(n, 5) = 0;
create table fa_card(pk_card varchar(20), pk_org varchar(20), card_code varchar(40), asset_name varchar(200), business_date varchar(19), originvalue numeric(28, 8),
pk_corp varchar(20), recorddate varchar(19), dr int, ts varchar(19));
insert into fa_card select 'FAC' || lpad(n, 17, '0'), pk_org, substr(pk_org, 19) || lpad(n, 6, '0'),
case mod(n, 4) when 0 then '笔记本电脑' when 1 then '数控机床' when 2 then '办公家具' else '货运车辆' end, d, 3000 + mod(n * 977, 400000), null, null, 0, d
from tmp_gen where mod(n, 7) = 1 and pk_org not like '%O2';

-- ===== inventory accounting (bills belong to cost regions) =====
create table ia_i0bill(cbillid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_i0bill_b(cbill_bid varchar(20), cbillid varchar(20), pk_org varchar(20), dbilldate varchar(19), nmny numeric(28, 8), dr int, ts varchar(19));
insert into ia_i0bill select 'IA0' || lpad(x, 17, '0'), '0001A1100000000000R' || x, 'I0' || lpad(x, 6, '0'), (select min(begindate) from bd_accperiodmonth), 0, '2021-04-30 18:00:00' from system_range(1, 3);
insert into ia_i0bill_b select 'IA0B' || lpad(b.x * 10 + m.x, 16, '0'), 'IA0' || lpad(b.x, 17, '0'), '0001A1100000000000R' || b.x, (select min(begindate) from bd_accperiodmonth),
10000 * m.x, 0, '2021-04-30 18:00:00' from system_range(1, 3) b, system_range(1, 5) m;
create table ia_i2bill(cbillid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_i2bill_b(cbill_bid varchar(20), cbillid varchar(20), pk_org varchar(20), dbilldate varchar(19), nmny numeric(28, 8), dr int, ts varchar(19));
create table ia_i3bill(cbillid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_i3bill_b(cbill_bid varchar(20), cbillid varchar(20), pk_org varchar(20), dbilldate varchar(19), nmny numeric(28, 8), dr int, ts varchar(19));
create table ia_i4bill(cbillid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_i4bill_b(cbill_bid varchar(20), cbillid varchar(20), pk_org varchar(20), dbilldate varchar(19), nmny numeric(28, 8), dr int, ts varchar(19));
create table ia_i5bill(cbillid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_i5bill_b(cbill_bid varchar(20), cbillid varchar(20), pk_org varchar(20), dbilldate varchar(19), nmny numeric(28, 8), dr int, ts varchar(19));
create table ia_i6bill(cbillid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_i6bill_b(cbill_bid varchar(20), cbillid varchar(20), pk_org varchar(20), dbilldate varchar(19), nmny numeric(28, 8), dr int, ts varchar(19));
create table ia_i7bill(cbillid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_i7bill_b(cbill_bid varchar(20), cbillid varchar(20), pk_org varchar(20), dbilldate varchar(19), nmny numeric(28, 8), dr int, ts varchar(19));
create table ia_i8bill(cbillid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_i8bill_b(cbill_bid varchar(20), cbillid varchar(20), pk_org varchar(20), dbilldate varchar(19), nmny numeric(28, 8), dr int, ts varchar(19));
create table ia_i9bill(cbillid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_i9bill_b(cbill_bid varchar(20), cbillid varchar(20), pk_org varchar(20), dbilldate varchar(19), nmny numeric(28, 8), dr int, ts varchar(19));
create table ia_iabill(cbillid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_iabill_b(cbill_bid varchar(20), cbillid varchar(20), pk_org varchar(20), dbilldate varchar(19), nmny numeric(28, 8), dr int, ts varchar(19));
create table ia_iibill(cbillid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_iibill_b(cbill_bid varchar(20), cbillid varchar(20), pk_org varchar(20), dbilldate varchar(19), nmny numeric(28, 8), dr int, ts varchar(19));
create table ia_ijbill(cbillid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_ijbill_b(cbill_bid varchar(20), cbillid varchar(20), pk_org varchar(20), dbilldate varchar(19), nmny numeric(28, 8), dr int, ts varchar(19));
-- purchase-in (I2), product-in (I3), other-in (I4), sales cost (I5), material-out (I6), other-out (I7), scrap (I8), in/out adjustments (I9/IA), transfers (II/IJ)
create table tmp_ia(t varchar(2), k int, r int);
insert into tmp_ia values ('2', 2, 0), ('3', 5, 1), ('4', 11, 3), ('5', 2, 1), ('6', 4, 2), ('7', 13, 4), ('8', 97, 5), ('9', 61, 7), ('A', 89, 8), ('I', 17, 6), ('J', 17, 9);
create table tmp_iabill as select t.t, g.n, replace(g.pk_org, 'O', 'R') as pk_org, g.d, g.dr from tmp_ia t, tmp_gen g where mod(g.n, t.k) = t.r and (g.pk_org not like '%O2' or t.t in ('5', 'I', 'J'));
insert into ia_i2bill select 'IA2' || lpad(n, 17, '0'), pk_org, 'I2' || lpad(n, 6, '0'), d, dr, d from tmp_iabill where t = '2';
insert into ia_i3bill select 'IA3' || lpad(n, 17, '0'), pk_org, 'I3' || lpad(n, 6, '0'), d, dr, d from tmp_iabill where t = '3';
insert into ia_i4bill select 'IA4' || lpad(n, 17, '0'), pk_org, 'I4' || lpad(n, 6, '0'), d, dr, d from tmp_iabill where t = '4';
insert into ia_i5bill select 'IA5' || lpad(n, 17, '0'), pk_org, 'I5' || lpad(n, 6, '0'), d, dr, d from tmp_iabill where t = '5';
insert into ia_i6bill select 'IA6' || lpad(n, 17, '0'), pk_org, 'I6' || lpad(n, 6, '0'), d, dr, d from tmp_iabill where t = '6';
insert into ia_i7bill select 'IA7' || lpad(n, 17, '0'), pk_org, 'I7' || lpad(n, 6, '0'), d, dr, d from tmp_iabill where t = '7';
insert into ia_i8bill select 'IA8' || lpad(n, 17, '0'), pk_org, 'I8' || lpad(n, 6, '0'), d, dr, d from tmp_iabill where t = '8';
insert into ia_i9bill select 'IA9' || lpad(n, 17, '0'), pk_org, 'I9' || lpad(n, 6, '0'), d, dr, d from tmp_iabill where t = '9';
insert into ia_iabill select 'IAA' || lpad(n, 17, '0'), pk_org, 'IA' || lpad(n, 6, '0'), d, dr, d from tmp_iabill where t = 'A';
insert into ia_iibill select 'IAI' || lpad(n, 17, '0'), pk_org, 'II' || lpad(n, 6, '0'), d, dr, d from tmp_iabill where t = 'I';
insert into ia_ijbill select 'IAJ' || lpad(n, 17, '0'), pk_org, 'IJ' || lpad(n, 6, '0'), d, dr, d from tmp_iabill where t = 'J';
create table tmp_iabill_b as select b.*, x as line, 'IA' || b.t || 'B' || lpad(b.n * 10 + x, 15, '0') as bid, 'IA' || b.t || lpad(b.n, 17, '0') as hid, (200 + mod(b.n * 61 + x, 9000)) * x as nmny from tmp_iabill b, system_range(1, 3) where x <= 1 + mod(b.n, 3);
insert into ia_i2bill_b select bid, hid, pk_org, d, nmny, dr, d from tmp_iabill_b where t = '2';
insert into ia_i3bill_b select bid, hid, pk_org, d, nmny, dr, d from tmp_iabill_b where t = '3';
insert into ia_i4bill_b select bid, hid, pk_org, d, nmny, dr, d from tmp_iabill_b where t = '4';
insert into ia_i5bill_b select bid, hid, pk_org, d, nmny, dr, d from tmp_iabill_b where t = '5';
insert into ia_i6bill_b select bid, hid, pk_org, d, nmny, dr, d from tmp_iabill_b where t = '6';
insert into ia_i7bill_b select bid, hid, pk_org, d, nmny, dr, d from tmp_iabill_b where t = '7';
insert into ia_i8bill_b select bid, hid, pk_org, d, nmny, dr, d from tmp_iabill_b where t = '8';
insert into ia_i9bill_b select bid, hid, pk_org, d, nmny, dr, d from tmp_iabill_b where t = '9';
insert into ia_iabill_b select bid, hid, pk_org, d, nmny, dr, d from tmp_iabill_b where t = 'A';
insert into ia_iibill_b select bid, hid, pk_org, d, nmny, dr, d from tmp_iabill_b where t = 'I';
insert into ia_ijbill_b select bid, hid, pk_org, d, nmny, dr, d from tmp_iabill_b where t = 'J';
-- period balances per cost region, material and closed month
create table ia_period(pk_org varchar(20), caccountperiod varchar(7), cinventoryid varchar(20), nabmny numeric(28, 8), pk_corp varchar(20), caccountyear varchar(4), dr int, ts varchar(19));
insert into ia_period select c.pk_costregion, m.yearmth, p.pk_material, 10000 + mod(length(m.yearmth || p.code) * 7, 100) * 100, null, null, 0, m.enddate
from org_costregion c, bd_accperiodmonth m, bd_material p where m.enddate < formatdatetime(date_trunc('MONTH', current_date), 'yyyy-MM-dd') and c.pk_costregion not like '%R2';
create table ia_monthnab(pk_org varchar(20), caccountperiod varchar(7), cinventoryid varchar(20), nabmny numeric(28, 8), dr int, ts varchar(19));
insert into ia_monthnab select pk_org, caccountperiod, cinventoryid, nabmny, dr, ts from ia_period;
create table ia_generalnab(pk_org varchar(20), cinventoryid varchar(20), nabmny numeric(28, 8), dr int, ts varchar(19));
insert into ia_generalnab select c.pk_costregion, p.pk_material, 50000, 0, c.ts from org_costregion c, bd_material p where c.pk_costregion not like '%R2';
create table ia_account(pk_org varchar(20), caccountperiod varchar(7), caccountyear varchar(4), caccountmonth varchar(2), pk_corp varchar(20), dr int, ts varchar(19));
insert into ia_account select pk_org, caccountperiod, substr(caccountperiod, 1, 4), substr(caccountperiod, 6, 2), null, 0, max(ts) from ia_period group by pk_org, caccountperiod;

-- ===== purchase, sales, inventory =====
create table po_praybill(pk_praybill varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), pk_corp varchar(20), dpraydate varchar(19), cpraybillid varchar(20), dr int, ts varchar(19));
insert into po_praybill select 'PPB' || lpad(n, 17, '0'), pk_org, '20' || lpad(n, 8, '0'), d, null, null, null, dr, d from tmp_gen where mod(n, 4) = 1 and pk_org not like '%O2';
create table po_praybill_b(pk_praybill_b varchar(20), pk_praybill varchar(20), pk_org varchar(20), dbilldate varchar(19), pk_corp varchar(20), cpraybillid varchar(20), dr int, ts varchar(19));
insert into po_praybill_b select 'PPBB' || lpad(cast(substr(pk_praybill, 4) as int) * 10 + x, 16, '0'), pk_praybill, pk_org, dbilldate, null, null, dr, ts from po_praybill, system_range(1, 3) where x <= 1 + mod(cast(substr(pk_praybill, 4) as int), 3);
create table po_order(pk_order varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dmakedate varchar(19), billmaker varchar(20), pk_supplier varchar(20),
bfinalclose varchar(1), pk_corp varchar(20), corderid varchar(20), vordercode varchar(40), dorderdate varchar(19), tmaketime varchar(19), coperator varchar(20),
cvendorbaseid varchar(20), forderstatus int, dr int, ts varchar(19));
insert into po_order select 'POH' || lpad(n, 17, '0'), pk_org, 'CD' || replace(substr(d, 1, 10), '-', '') || lpad(n, 4, '0'), d, d, '1001A1100000000000U' || (mod(n, 5) + 1),
'1001A1100000000000C' || (4 + mod(n, 3)), case when d < formatdatetime(dateadd('DAY', -75, current_date), 'yyyy-MM-dd') or mod(n, 8) = 0 then 'Y' else 'N' end,
null, null, null, null, null, null, null, null, dr, d from tmp_gen where mod(n, 2) = 0 and pk_org not like '%O2' or mod(n, 9) = 0;
create table po_order_b(pk_order_b varchar(20), pk_order varchar(20), pk_org varchar(20), crowno varchar(20), pk_material varchar(20), nastnum numeric(28, 8), naccumarrvnum numeric(28, 8),
naccumdevnum numeric(28, 8), naccuminvoicenum numeric(28, 8), naccumstorenum numeric(28, 8), barriveclose varchar(1), binvoiceclose varchar(1), bpayclose varchar(1),
bstockclose varchar(1), btransclosed varchar(1), dbilldate varchar(19), pk_corp varchar(20), corderid varchar(20), cbaseid varchar(20), nordernum numeric(28, 8),
dconfirmdate varchar(19), dr int, ts varchar(19));
insert into po_order_b select 'POB' || lpad(cast(substr(pk_order, 4) as int) * 10 + x, 17, '0'), pk_order, pk_org, x * 10, '1001A1100000000000M' || (1 + mod(cast(substr(pk_order, 4) as int) + x, 5)),
10 * x + mod(cast(substr(pk_order, 4) as int), 50), case when bfinalclose = 'Y' then 10 * x + mod(cast(substr(pk_order, 4) as int), 50) else 5 * x end, 0,
case when bfinalclose = 'Y' then 10 * x + mod(cast(substr(pk_order, 4) as int), 50) else 0 end, case when bfinalclose = 'Y' then 10 * x + mod(cast(substr(pk_order, 4) as int), 50) else 5 * x end,
bfinalclose, bfinalclose, bfinalclose, bfinalclose, bfinalclose, dbilldate, null, null, null, null, null, dr, ts from po_order, system_range(1, 3) where x <= 1 + mod(cast(substr(pk_order, 4) as int), 3);
create table po_order_bb(pk_order_bb varchar(20), pk_order varchar(20), pk_org varchar(20), pk_corp varchar(20), dbilldate varchar(19), dr int, ts varchar(19));
insert into po_order_bb select replace(pk_order_b, 'POB', 'PBB'), pk_order, pk_org, null, dbilldate, dr, ts from po_order_b where barriveclose = 'N' or bstockclose = 'N';
create table po_arriveorder(pk_arriveorder varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), pk_corp varchar(20), dreceivedate varchar(19), carriveorderid varchar(20), dr int, ts varchar(19));
insert into po_arriveorder select replace(pk_order, 'POH', 'PAR'), pk_org, 'DH' || substr(vbillcode, 3), formatdatetime(dateadd('DAY', 5, parsedatetime(dbilldate, 'yyyy-MM-dd HH:mm:ss')), 'yyyy-MM-dd HH:mm:ss'),
null, null, null, dr, ts from po_order where mod(cast(substr(pk_order, 4) as int), 10) <> 4 and dbilldate < formatdatetime(dateadd('DAY', -5, current_date), 'yyyy-MM-dd');
create table po_invoice(pk_invoice varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), pk_corp varchar(20), dinvoicedate varchar(19), cinvoiceid varchar(20), dr int, ts varchar(19));
insert into po_invoice select replace(pk_arriveorder, 'PAR', 'PIV'), pk_org, 'FP' || substr(vbillcode, 3), dbilldate, null, null, null, dr, ts from po_arriveorder where mod(cast(substr(pk_arriveorder, 4) as int), 5) <> 0;
create table po_arriveorder_b(pk_arriveorder_b varchar(20), pk_arriveorder varchar(20), pk_org varchar(20), dbilldate varchar(19), pk_corp varchar(20), carriveorderid varchar(20), dr int, ts varchar(19));
insert into po_arriveorder_b select 'PARB' || lpad(cast(substr(pk_arriveorder, 4) as int) * 10 + x, 16, '0'), pk_arriveorder, pk_org, dbilldate, null, null, dr, ts from po_arriveorder, system_range(1, 3) where x <= 1 + mod(cast(substr(pk_arriveorder, 4) as int), 3);
create table po_invoice_b(pk_invoice_b varchar(20), pk_invoice varchar(20), pk_org varchar(20), dbilldate varchar(19), pk_corp varchar(20), cinvoiceid varchar(20), dr int, ts varchar(19));
insert into po_invoice_b select 'PIVB' || lpad(cast(substr(pk_invoice, 4) as int) * 10 + x, 16, '0'), pk_invoice, pk_org, dbilldate, null, null, dr, ts from po_invoice, system_range(1, 3) where x <= 1 + mod(cast(substr(pk_invoice, 4) as int), 3);
create table so_preorder(cpreorderid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), pk_corp varchar(20), pk_preorder varchar(20), dr int, ts varchar(19));
insert into so_preorder select 'SPR' || lpad(n, 17, '0'), pk_org, '38' || lpad(n, 8, '0'), d, null, null, dr, d from tmp_gen where mod(n, 6) = 1 and pk_org not like '%O3';
create table so_preorder_b(cpreorderbid varchar(20), cpreorderid varchar(20), pk_org varchar(20), dbilldate varchar(19), pk_corp varchar(20), pk_preorder varchar(20), dr int, ts varchar(19));
insert into so_preorder_b select 'SPRB' || lpad(cast(substr(cpreorderid, 4) as int) * 10 + x, 16, '0'), cpreorderid, pk_org, dbilldate, null, null, dr, ts from so_preorder, system_range(1, 3) where x <= 1 + mod(cast(substr(cpreorderid, 4) as int), 3);
create table so_saleorder(csaleorderid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dmakedate varchar(19), billmaker varchar(20), ccustomerid varchar(20),
fstatusflag int, dr int, ts varchar(19));
insert into so_saleorder select 'SOH' || lpad(n, 17, '0'), pk_org, 'SO' || replace(substr(d, 1, 10), '-', '') || lpad(n, 4, '0'), d, d, '1001A1100000000000U' || (mod(n, 5) + 1),
'1001A1100000000000C' || (1 + mod(n, 3)), case when d < formatdatetime(dateadd('DAY', -60, current_date), 'yyyy-MM-dd') or mod(n, 7) = 0 then 4 else 2 end, dr, d
from tmp_gen where mod(n, 2) = 1 and pk_org not like '%O3' or mod(n, 10) = 0;
create table so_saleorder_b(csaleorderbid varchar(20), csaleorderid varchar(20), pk_org varchar(20), crowno varchar(20), cmaterialvid varchar(20), nnum numeric(28, 8), frowstatus int,
bboutendflag varchar(1), dbilldate varchar(19), pk_corp varchar(20), csaleid varchar(20), corder_bid varchar(20), cinvbasdocid varchar(20), nnumber numeric(28, 8), noriginalcursummny numeric(28, 8), dr int, ts varchar(19));
insert into so_saleorder_b select 'SOB' || lpad(cast(substr(csaleorderid, 4) as int) * 10 + x, 17, '0'), csaleorderid, pk_org, x * 10, '1001A1100000000000M' || (3 + mod(cast(substr(csaleorderid, 4) as int) + x, 4)),
2 * x + mod(cast(substr(csaleorderid, 4) as int), 20), fstatusflag, case when fstatusflag = 4 then 'Y' else 'N' end, dbilldate, null, null, null, null, null, null, dr, ts
from so_saleorder, system_range(1, 3) where x <= 1 + mod(cast(substr(csaleorderid, 4) as int), 3);
create table so_saleorder_exe(csaleorderbid varchar(20), ntotaloutnum numeric(28, 8), ntranslossnum numeric(28, 8), ntotalinvoicenum numeric(28, 8), ntotalarnum numeric(28, 8),
ntotalarmny numeric(28, 8), ntotalpaymny numeric(28, 8), ntotalcostnum numeric(28, 8), dr int, ts varchar(19));
insert into so_saleorder_exe select csaleorderbid, case when frowstatus = 4 then nnum else floor(nnum / 2) end, 0, case when frowstatus = 4 then nnum else 0 end,
case when frowstatus = 4 then nnum else floor(nnum / 2) end, case when frowstatus = 4 then nnum * 1200 else floor(nnum / 2) * 1200 end,
case when frowstatus = 4 then nnum * 1200 else 0 end, case when frowstatus = 4 then nnum else 0 end, dr, ts from so_saleorder_b;
create table so_delivery(cdeliveryid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
insert into so_delivery select replace(csaleorderid, 'SOH', 'SDL'), pk_org, 'FH' || substr(vbillcode, 3), dbilldate, dr, ts from so_saleorder where fstatusflag = 4 or mod(cast(substr(csaleorderid, 4) as int), 3) = 0;
create table so_saleinvoice(csaleinvoiceid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), pk_corp varchar(20), csaleid varchar(20), dr int, ts varchar(19));
insert into so_saleinvoice select replace(csaleorderid, 'SOH', 'SIV'), pk_org, 'XF' || substr(vbillcode, 3), dbilldate, null, null, dr, ts from so_saleorder where fstatusflag = 4 or mod(cast(substr(csaleorderid, 4) as int), 4) = 1;

create table so_delivery_b(cdeliverybid varchar(20), cdeliveryid varchar(20), pk_org varchar(20), dbilldate varchar(19), dr int, ts varchar(19));
insert into so_delivery_b select 'SDLB' || lpad(cast(substr(cdeliveryid, 4) as int) * 10 + x, 16, '0'), cdeliveryid, pk_org, dbilldate, dr, ts from so_delivery, system_range(1, 3) where x <= 1 + mod(cast(substr(cdeliveryid, 4) as int), 3);
create table so_saleinvoice_b(csaleinvoicebid varchar(20), csaleinvoiceid varchar(20), pk_org varchar(20), dbilldate varchar(19), pk_corp varchar(20), csaleid varchar(20), dr int, ts varchar(19));
insert into so_saleinvoice_b select 'SIVB' || lpad(cast(substr(csaleinvoiceid, 4) as int) * 10 + x, 16, '0'), csaleinvoiceid, pk_org, dbilldate, null, null, dr, ts from so_saleinvoice, system_range(1, 3) where x <= 1 + mod(cast(substr(csaleinvoiceid, 4) as int), 3);
create table tmp_ic(t varchar(20), k int, r int);
insert into tmp_ic values ('purchasein', 2, 0), ('saleout', 2, 1), ('generalin', 9, 2), ('generalout', 11, 4), ('material', 3, 1), ('transin', 13, 5), ('transout', 13, 6), ('finprodin', 4, 3);
create table tmp_icbill as select t.t, g.n, g.pk_org, g.d, g.dr from tmp_ic t, tmp_gen g where mod(g.n, t.k) = t.r and (g.pk_org not like '%O2' or t.t in ('saleout', 'transin', 'generalin'));
create table tmp_icbill_b as select b.*, x as line from tmp_icbill b, system_range(1, 4) where x <= 1 + mod(b.n, 4);
create table ic_purchasein_h(cgeneralhid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ic_purchasein_b(cgeneralbid varchar(20), cgeneralhid varchar(20), pk_org varchar(20), cmaterialvid varchar(20), dbizdate varchar(19), dr int, ts varchar(19));
create table ic_saleout_h(cgeneralhid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ic_saleout_b(cgeneralbid varchar(20), cgeneralhid varchar(20), pk_org varchar(20), cmaterialvid varchar(20), dbizdate varchar(19), dr int, ts varchar(19));
create table ic_generalin_h(cgeneralhid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ic_generalin_b(cgeneralbid varchar(20), cgeneralhid varchar(20), pk_org varchar(20), cmaterialvid varchar(20), dbizdate varchar(19), dr int, ts varchar(19));
create table ic_generalout_h(cgeneralhid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ic_generalout_b(cgeneralbid varchar(20), cgeneralhid varchar(20), pk_org varchar(20), cmaterialvid varchar(20), dbizdate varchar(19), dr int, ts varchar(19));
create table ic_material_h(cgeneralhid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ic_material_b(cgeneralbid varchar(20), cgeneralhid varchar(20), pk_org varchar(20), cmaterialvid varchar(20), dbizdate varchar(19), dr int, ts varchar(19));
create table ic_transin_h(cgeneralhid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ic_transin_b(cgeneralbid varchar(20), cgeneralhid varchar(20), pk_org varchar(20), cmaterialvid varchar(20), dbizdate varchar(19), dr int, ts varchar(19));
create table ic_transout_h(cgeneralhid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ic_transout_b(cgeneralbid varchar(20), cgeneralhid varchar(20), pk_org varchar(20), cmaterialvid varchar(20), dbizdate varchar(19), dr int, ts varchar(19));
create table ic_finprodin_h(cgeneralhid varchar(20), pk_org varchar(20), vbillcode varchar(40), dbilldate varchar(19), dr int, ts varchar(19));
create table ic_finprodin_b(cgeneralbid varchar(20), cgeneralhid varchar(20), pk_org varchar(20), cmaterialvid varchar(20), dbizdate varchar(19), dr int, ts varchar(19));
insert into ic_purchasein_h select 'ICP' || lpad(n, 17, '0'), pk_org, '45' || lpad(n, 8, '0'), d, dr, d from tmp_icbill where t = 'purchasein';
insert into ic_saleout_h select 'ICS' || lpad(n, 17, '0'), pk_org, '4C' || lpad(n, 8, '0'), d, dr, d from tmp_icbill where t = 'saleout';
insert into ic_generalin_h select 'ICG' || lpad(n, 17, '0'), pk_org, '4A' || lpad(n, 8, '0'), d, dr, d from tmp_icbill where t = 'generalin';
insert into ic_generalout_h select 'ICO' || lpad(n, 17, '0'), pk_org, '4I' || lpad(n, 8, '0'), d, dr, d from tmp_icbill where t = 'generalout';
insert into ic_material_h select 'ICM' || lpad(n, 17, '0'), pk_org, '4D' || lpad(n, 8, '0'), d, dr, d from tmp_icbill where t = 'material';
insert into ic_transin_h select 'ICI' || lpad(n, 17, '0'), pk_org, '4E' || lpad(n, 8, '0'), d, dr, d from tmp_icbill where t = 'transin';
insert into ic_transout_h select 'ICT' || lpad(n, 17, '0'), pk_org, '4Y' || lpad(n, 8, '0'), d, dr, d from tmp_icbill where t = 'transout';
insert into ic_finprodin_h select 'ICF' || lpad(n, 17, '0'), pk_org, '46' || lpad(n, 8, '0'), d, dr, d from tmp_icbill where t = 'finprodin';
insert into ic_purchasein_b select 'ICPB' || lpad(n * 10 + line, 16, '0'), 'ICP' || lpad(n, 17, '0'), pk_org, '1001A1100000000000M' || (1 + mod(n + line, 5)), d, dr, d from tmp_icbill_b where t = 'purchasein';
insert into ic_saleout_b select 'ICSB' || lpad(n * 10 + line, 16, '0'), 'ICS' || lpad(n, 17, '0'), pk_org, '1001A1100000000000M' || (3 + mod(n + line, 4)), d, dr, d from tmp_icbill_b where t = 'saleout';
insert into ic_generalin_b select 'ICGB' || lpad(n * 10 + line, 16, '0'), 'ICG' || lpad(n, 17, '0'), pk_org, '1001A1100000000000M' || (1 + mod(n + line, 7)), d, dr, d from tmp_icbill_b where t = 'generalin';
insert into ic_generalout_b select 'ICOB' || lpad(n * 10 + line, 16, '0'), 'ICO' || lpad(n, 17, '0'), pk_org, '1001A1100000000000M' || (1 + mod(n + line, 7)), d, dr, d from tmp_icbill_b where t = 'generalout';
insert into ic_material_b select 'ICMB' || lpad(n * 10 + line, 16, '0'), 'ICM' || lpad(n, 17, '0'), pk_org, '1001A1100000000000M' || (1 + mod(n + line, 5)), d, dr, d from tmp_icbill_b where t = 'material';
insert into ic_transin_b select 'ICIB' || lpad(n * 10 + line, 16, '0'), 'ICI' || lpad(n, 17, '0'), pk_org, '1001A1100000000000M' || (3 + mod(n + line, 4)), d, dr, d from tmp_icbill_b where t = 'transin';
insert into ic_transout_b select 'ICTB' || lpad(n * 10 + line, 16, '0'), 'ICT' || lpad(n, 17, '0'), pk_org, '1001A1100000000000M' || (3 + mod(n + line, 4)), d, dr, d from tmp_icbill_b where t = 'transout';
insert into ic_finprodin_b select 'ICFB' || lpad(n * 10 + line, 16, '0'), 'ICF' || lpad(n, 17, '0'), pk_org, '1001A1100000000000M' || (5 + mod(n + line, 2)), d, dr, d from tmp_icbill_b where t = 'finprodin';
-- stock records: monthly movement and balance per organisation and material, on-hand, available quantity, stock flow
create table ic_month_record(pk_org varchar(20), pk_corp varchar(20), dyearmonth varchar(7), cmaterialvid varchar(20), ninnum numeric(28, 8), noutnum numeric(28, 8), dr int, ts varchar(19));
insert into ic_month_record select pk_org, null, substr(dbizdate, 1, 7), cmaterialvid, sum(case when cgeneralbid like 'ICPB%' then 1 else 0 end), sum(case when cgeneralbid like 'ICSB%' then 1 else 0 end), 0, max(ts)
from (select * from ic_purchasein_b union all select * from ic_saleout_b) group by pk_org, substr(dbizdate, 1, 7), cmaterialvid;
create table ic_month_recordsign(pk_org varchar(20), pk_corp varchar(20), dyearmonth varchar(7), cmaterialvid varchar(20), ninnum numeric(28, 8), noutnum numeric(28, 8), dr int, ts varchar(19));
insert into ic_month_recordsign select * from ic_month_record where dyearmonth < formatdatetime(current_date, 'yyyy-MM');
create table ic_month_hand(pk_org varchar(20), pk_corp varchar(20), dyearmonth varchar(7), cmaterialvid varchar(20), nonhandnum numeric(28, 8), dr int, ts varchar(19));
insert into ic_month_hand select pk_org, null, dyearmonth, cmaterialvid, ninnum * 10, dr, ts from ic_month_record;
create table ic_month_handsign(pk_org varchar(20), pk_corp varchar(20), dyearmonth varchar(7), cmaterialvid varchar(20), nonhandnum numeric(28, 8), dr int, ts varchar(19));
insert into ic_month_handsign select * from ic_month_hand where dyearmonth < formatdatetime(current_date, 'yyyy-MM');
create table ic_month_exec(pk_org varchar(20), dyearmonth varchar(7), bclosed varchar(1), dr int, ts varchar(19));
insert into ic_month_exec select distinct pk_org, dyearmonth, 'Y', 0, dyearmonth || '-28 20:00:00' from ic_month_record where dyearmonth < formatdatetime(current_date, 'yyyy-MM');
create table ic_onhandnum(pk_onhanddim varchar(20), pk_org varchar(20), cmaterialvid varchar(20), nonhandnum numeric(28, 8), pk_corp varchar(20), dr int, ts varchar(19));
insert into ic_onhandnum select 'OHD' || substr(o.pk_org, 20) || substr(m.pk_material, 20) || '000000000000000', o.pk_org, m.pk_material, 20 + length(m.name) * 7, null, 0, '2021-05-01 00:00:00'
from org_orgs o, bd_material m where o.isbusinessunit = 'Y';
create table ic_atp(pk_org varchar(20), cmaterialvid varchar(20), natpnum numeric(28, 8), pk_corp varchar(20), dr int, ts varchar(19));
insert into ic_atp select pk_org, cmaterialvid, nonhandnum - 5, null, dr, ts from ic_onhandnum;
create table ic_flow(pk_flow varchar(20), pk_org varchar(20), cmaterialvid varchar(20), dbilldate varchar(19), dr int, ts varchar(19));
insert into ic_flow select replace(cgeneralbid, 'ICPB', 'FLWP'), pk_org, cmaterialvid, dbizdate, dr, ts from ic_purchasein_b union all
select replace(cgeneralbid, 'ICSB', 'FLWS'), pk_org, cmaterialvid, dbizdate, dr, ts from ic_saleout_b;
create table pub_alertregistry(pk_alertregistry varchar(20), alertname varchar(200), enabled varchar(1), dr int, ts varchar(19));
insert into pub_alertregistry values ('1001A110000000ALERT1', 'ic_month_alert', 'Y', 0, '2021-06-01 09:00:00'), ('1001A110000000ALERT2', 'po_arrive_alert', 'N', 0, '2021-06-01 09:00:00');

-- ===== platform: operation log, files kept in the database =====
create table sm_log_operatelog(pk_log varchar(20), pk_user varchar(20), funcname varchar(200), type int, logdate varchar(19), dr int, ts varchar(19));
insert into sm_log_operatelog select 'LOG' || lpad(x, 17, '0'), '1001A1100000000000U' || (1 + mod(x, 5)),
case mod(x * 7, 6) when 0 then '凭证维护' when 1 then '采购订单维护' when 2 then '销售订单维护' when 3 then '库存出入库' when 4 then '报销单' else '科目余额表' end,
case when mod(x, 9) = 0 then 2 when mod(x, 2) = 0 then 3 else 1 end,
formatdatetime(dateadd('MINUTE', 480 + mod(x * 41, 600), dateadd('DAY', -mod(x, datediff('DAY', date_trunc('MONTH', current_date), current_date) + 1), current_date)), 'yyyy-MM-dd HH:mm:ss'), 0, null
from system_range(1, 300);
create table sm_pub_filesystem(pk varchar(20), path varchar(500), filelength numeric(20), creator varchar(20), dr int, ts varchar(19));
insert into sm_pub_filesystem select 'FILE' || lpad(n, 16, '0'), '/uapattach/' || pk_org || '/' || substr(d, 1, 7) || '/att' || n || '.pdf', 20000 + mod(n * 7177, 900000), '1001A1100000000000U' || (1 + mod(n, 5)), 0, d
from tmp_gen where mod(n, 8) = 0;

drop table tmp_gen, tmp_ia, tmp_iabill, tmp_iabill_b, tmp_ic, tmp_icbill, tmp_icbill_b;

-- ===== 5.x tables (empty; they let the statements of the 5.x branches run) =====
create table bd_corp(pk_corp varchar(20), unitcode varchar(40), unitname varchar(200), fathercorp varchar(20), isseal varchar(1), dr int, ts varchar(19));
create table bd_glorg(pk_glorg varchar(20), pk_entityorg varchar(20), entitytype int, dr int, ts varchar(19));
create table bd_glbook(pk_glbook varchar(20), pk_main_currtype varchar(20), dr int, ts varchar(19));
create table bd_glorgbook(pk_glorgbook varchar(20), glorgbookcode varchar(40), glorgbookname varchar(200), pk_glorg varchar(20), pk_glbook varchar(20), pk_startaccperiod varchar(20), pk_startperiod_fa varchar(20), dr int, ts varchar(19));
create table bd_accsubj(pk_accsubj varchar(20), pk_glorgbook varchar(20), pk_create_glorgbook varchar(20), subjcode varchar(40), dispname varchar(200), dr int, ts varchar(19));
create table bd_cubasdoc(pk_cubasdoc varchar(20), custcode varchar(40), custname varchar(200), dr int, ts varchar(19));
create table bd_cumandoc(pk_cumandoc varchar(20), pk_cubasdoc varchar(20), dr int, ts varchar(19));
create table bd_invbasdoc(pk_invbasdoc varchar(20), invcode varchar(40), invname varchar(200), dr int, ts varchar(19));
create table pub_sysinit(pk_org varchar(20), initcode varchar(20), value varchar(100), dr int, ts varchar(19));
create table sm_funcregister(fun_code varchar(40), fun_name varchar(200), dr int, ts varchar(19));
create table sm_operatelog(pk_operatelog varchar(20), cuserid varchar(20), enterfunction varchar(200), enterip varchar(40), logintime varchar(19), operatetype varchar(20), dr int, ts varchar(19));
create table arap_djzb(vouchid varchar(20), dwbm varchar(20), djdl varchar(10), djrq varchar(19), dr int, ts varchar(19));
create table arap_djfb(fb_oid varchar(20), vouchid varchar(20), dwbm varchar(20), djdl varchar(10), billdate varchar(19), dr int, ts varchar(19));
create table ia_bill(cbillid varchar(20), pk_corp varchar(20), cbilltypecode varchar(20), dbilldate varchar(19), dr int, ts varchar(19));
create table ia_bill_b(cbill_bid varchar(20), cbillid varchar(20), pk_corp varchar(20), dbizdate varchar(19), dr int, ts varchar(19));
create table ia_monthinout(pk_corp varchar(20), caccountyear varchar(4), dr int, ts varchar(19));
create table ia_periodaccount(pk_corp varchar(20), caccountyear varchar(4), dr int, ts varchar(19));
create table ia_monthledger(pk_corp varchar(20), caccountyear varchar(4), dr int, ts varchar(19));
create table ia_generalledger(pk_corp varchar(20), caccountyear varchar(4), dr int, ts varchar(19));
create table ic_general_h(cgeneralhid varchar(20), pk_corp varchar(20), cbilltypecode varchar(20), dbilldate varchar(19), dr int, ts varchar(19));
create table ic_general_b(cgeneralbid varchar(20), cgeneralhid varchar(20), pk_corp varchar(20), dbizdate varchar(19), dr int, ts varchar(19));
create table ic_onhandnum_b(pk_onhandnum_b varchar(20), pk_corp varchar(20), dr int, ts varchar(19));
create table ic_onhandnum_bbc(pk_onhandnum_bbc varchar(20), pk_corp varchar(20), dr int, ts varchar(19));
create table so_sale(csaleid varchar(20), pk_corp varchar(20), vreceiptcode varchar(40), dbilldate varchar(19), dmakedate varchar(19), coperatorid varchar(20), ccustomerid varchar(20),
fstatus int, creceipttype varchar(20), dr int, ts varchar(19));
create table so_saleexecute(csale_bid varchar(20), ntotalreceivenumber numeric(28, 8), ntotalinvoicenumber numeric(28, 8), ntotalbalancenumber numeric(28, 8), ntotalpaymny numeric(28, 8),
ntaltransnum numeric(28, 8), ntotalinventorynumber numeric(28, 8), dr int, ts varchar(19));
create table so_salereceive(csalereceiveid varchar(20), pk_corp varchar(20), dbilldate varchar(19), dr int, ts varchar(19));
create table so_salereceive_b(csalereceivebid varchar(20), csalereceiveid varchar(20), pk_corp varchar(20), dbilldate varchar(19), dr int, ts varchar(19));
create table so_squaredetail(csquarebillid varchar(20), pk_corp varchar(20), dbilldate varchar(19), dr int, ts varchar(19));
