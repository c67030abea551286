/*
 * Seeds the inspection catalogue with the rows added for the 3.5 upgrade: 64 target rows with ids
 * 127 to 190, then 4 step rows with ids 26 to 29. updateV3_5 checks each id in turn through
 * DBUtils.checkRecord and builds an insert only for the ids it does not find. Every check shares
 * one condition map, and every pending insert goes into one list. That list reaches
 * DBUtils.execSqls in a single call at the end. Because each insert is guarded only by its id,
 * running the method again adds just the rows that are still absent and leaves existing rows as
 * they are.
 */
package nc.cloudinspect.service.update;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nc.cloudinspect.service.utils.DBUtils;
import nc.cloudinspect.service.vo.InspectStepVO;
import nc.cloudinspect.service.vo.InspectTargetVO;

/***********************************************************
 * 主要用于设置一些必须的静态数据
 *
 */
public class UltimateDataUpdate {

    /**
     * 升级3.5的数据的时候，新增的静态数据
     *
     */
    public void updateV3_5() {
        // Pending insert statements, kept in the order they are queued: every missing target row
        // first, in ascending id order, then every missing step row from 26 to 29. The whole list
        // is handed to DBUtils.execSqls in one call at the end, so this method passes on no
        // statement while the checks are still running.
        List<String> sqls = new ArrayList<>();
        // Id of the first target row. Each later target block increments it once before its own
        // check, so the 64 blocks take the consecutive ids 127 to 190. For example, the 21st block
        // gets 127 + 20 = 147. Inserting, removing or reordering a block shifts the id of every
        // block after it.
        int id = 127;
        // Reused by every block. It is only added to sqls right after being reassigned inside a
        // branch, so its empty starting value never reaches the list.
        String sql = "";

        // One condition map shared by all 68 existence checks. Before each check it is cleared and
        // given exactly one pair: the id column of the table being checked, mapped to the id being
        // looked for.
        Map<String, Integer> condMap = new HashMap<>();
        // Target rows are matched on the column named by InspectTargetVO.TARGETID, with the
        // current id, 127 here, as the value.
        condMap.put(InspectTargetVO.TARGETID, id);
        // The code reads a false result as "no row with this target id yet". Only the id is
        // compared. A row that already has id 127 but different codes, names or class names still
        // counts as present, and this method never changes it.
        boolean isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        // A missing id leads to exactly one queued insert. A present id leads to nothing, so
        // reruns cannot duplicate a row by id.
        if (isExists == false) {
            // The value list must match InspectTargetVO.getFiledNames() in count and order, and
            // each target row supplies nineteen values. PostgreSQL's "overriding system value"
            // clause allows an explicit value in a column defined as generated always as identity,
            // which is how the fixed id gets stored. The second value, 26, equals the id of the
            // 应用服务器 step row queued near the end of the method.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP001','操作系统名称','旗舰版技术体检指标','应用服务器','应用服务器','ultosname',1,null,"
                    + "'操作系统名称。','nc.cloudinspect.service.impl.ulttech.app.UltOsNameTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            // Only queued here. If every row already exists the list stays empty, and nothing is
            // handed over at the end.
            sqls.add(sql);
        }

        // Clearing keeps the map at one pair. Between target checks the same key would simply be
        // overwritten. The step checks further down, however, rely on this clear to drop the
        // TARGETID key before STEPID is added.
        condMap.clear();
        // The increment runs before the put, so the check below and the statement built after it
        // both use id 128.
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        // Second application server target, checked the same way as the first. Every target block
        // repeats this sequence: clear, increment, put, check, build, queue.
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP002 gets id 128. Text literals are spliced straight into the SQL, so a
            // single quote added to any name or description must be written twice to keep the
            // statement valid.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP002','操作系统版本','旗舰版技术体检指标','应用服务器','应用服务器','ultosversion',1,null,"
                    + "'操作系统版本。','nc.cloudinspect.service.impl.ulttech.app.UltOsVersionTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP003, id 129, puts '64' where the first two targets have null. Its
            // description contrasts how much memory 32-bit and 64-bit systems can address.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP003','操作系统位数','旗舰版技术体检指标','应用服务器','应用服务器','ultosnumber',10,'64',"
                    + "'32位系统只能识别4G以下的内存，而64位系统最多能识别128G内存。','nc.cloudinspect.service.impl.ulttech.app.UltOsNumberTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP004, id 130, is the first target here with 'Y' in the position where ids
            // 127 to 129 have 'N'. Its quoted value is '8', after the 10 in the ninth position.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP004','CPU核数','旗舰版技术体检指标','应用服务器','应用服务器','ultcpunumber',10,'8',"
                    + "'CPU核数。','nc.cloudinspect.service.impl.ulttech.app.UltCpuNumberTargetImpl','Y',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP005, id 131: the quoted '50%' is the same limit named in its description,
            // which warns that CPU usage above 50% slows applications and leads to pod eviction.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP005','CPU使用率','旗舰版技术体检指标','应用服务器','应用服务器','ultcpurate',10,'50%',"
                    + "'CPU使用率>50%，说明系统的CPU资源不足或应用系统存在问题，会导致应用变慢，pod应用驱逐。','nc.cloudinspect.service.impl.ulttech.app.UltCpuRateTargetImpl','Y',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP006, id 132, total memory. Like the total disk target at id 134, it stores
            // null instead of a quoted limit and carries 'N'.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP006','内存总量','旗舰版技术体检指标','应用服务器','应用服务器','ultmemsize',10,null,"
                    + "'系统内存总大小。','nc.cloudinspect.service.impl.ulttech.app.UltMemSizeTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP007, id 133: '80%' matches the memory usage limit stated in its
            // description, and the row carries 'Y' like the CPU usage target at id 131.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP007','内存使用率','旗舰版技术体检指标','应用服务器','应用服务器','ultmemrate',10,'80%',"
                    + "'内存使用率>80%，说明系统的内存资源不足或配置参数存在问题，会导致应用变慢，pod应用驱逐。','nc.cloudinspect.service.impl.ulttech.app.UltMemRateTargetImpl','Y',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP008, id 134, total disk size. The class string names UltDiskSizeTargetImpl
            // in the ulttech.app package. Class names here are plain strings, so the compiler does
            // not check them when a class is renamed or moved.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP008','硬盘总量','旗舰版技术体检指标','应用服务器','应用服务器','ultdisksize',10,null,"
                    + "'系统硬盘总大小。','nc.cloudinspect.service.impl.ulttech.app.UltDiskSizeTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP009, id 135, disk usage, with a '75%' limit that its description repeats.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP009','硬盘使用率','旗舰版技术体检指标','应用服务器','应用服务器','ultdiskrate',10,'75%',"
                    + "'硬盘使用率>75%，说明系统的硬盘空间即将不足，如不及时解决，存在导致应用无法执行的可能。','nc.cloudinspect.service.impl.ulttech.app.UltDiskRateTargetImpl','Y',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP010, id 136, reuses the 75% limit and nearly the same description as id
            // 135. It applies them to inode usage through its own class,
            // UltDiskInodeRateTargetImpl.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP010','硬盘inode使用率','旗舰版技术体检指标','应用服务器','应用服务器','ultdiskinoderate',10,'75%',"
                    + "'硬盘inode使用率>75%，说明系统的硬盘空间即将不足，如不及时解决，存在导致应用无法执行的可能。','nc.cloudinspect.service.impl.ulttech.app.UltDiskInodeRateTargetImpl','Y',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP011, id 137: the '65535' value goes with a description saying that too
            // small an open file descriptor count can stop a program from starting, and that the
            // check applies only to Linux.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP011','打开文件描述符','旗舰版技术体检指标','应用服务器','应用服务器','ultopenfile',10,'65535',"
                    + "'打开文件描述符过小可能导致程序启动失败，该参数只适用于Linux操作系统。','nc.cloudinspect.service.impl.ulttech.app.UltOpenFileTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP012, id 138, system CPU load, with a quoted '5' and 'Y'.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP012','负载','旗舰版技术体检指标','应用服务器','应用服务器','ultcpuload',10,'5',"
                    + "'系统CPU的负载使用情况。','nc.cloudinspect.service.impl.ulttech.app.UltCpuLoadTargetImpl','Y',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP013, id 139, disk read and write check, with no quoted limit and 'N'.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP013','磁盘读写','旗舰版技术体检指标','应用服务器','应用服务器','ultdiskio',10,null,"
                    + "'检测磁盘的读写能力。','nc.cloudinspect.service.impl.ulttech.app.UltDiskIOTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP014, id 140, system uptime. Its ninth value is 1 rather than 10, as it is
            // for ids 127 and 128.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP014','系统运行时间','旗舰版技术体检指标','应用服务器','应用服务器','ultruntime',1,null,"
                    + "'系统正常运行的时间。','nc.cloudinspect.service.impl.ulttech.app.UltRuntimeTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP015, id 141, TCP connection count: ninth value 1, quoted '3000', and 'Y'.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP015','系统TCP连接数','旗舰版技术体检指标','应用服务器','应用服务器','ulttcpnumber',1,'3000',"
                    + "'检测系统的TCP连接数。','nc.cloudinspect.service.impl.ulttech.app.UltTcpNumberTargetImpl','Y',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP016, id 142, swap usage. Its quoted '0' fits a description that checks
            // whether any swap partition is in use.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP016','swap使用量','旗舰版技术体检指标','应用服务器','应用服务器','ultswap',1,'0',"
                    + "'检测系统是否使用了swap交换分区。','nc.cloudinspect.service.impl.ulttech.app.UltSwapTargetImpl','Y',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP017, id 143, host DNS configuration, with a null limit and ninth value 1.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP017','主机DNS配置','旗舰版技术体检指标','应用服务器','应用服务器','ultdnsconf',1,null,"
                    + "'检测主机的DNS配置。','nc.cloudinspect.service.impl.ulttech.app.UltDnsConfTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP018, id 144, system clock difference between hosts, with a quoted '15' and
            // ninth value 10.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP018','系统时间误差','旗舰版技术体检指标','应用服务器','应用服务器','ulttimesync',10,'15',"
                    + "'检测各主机系统时间误差。','nc.cloudinspect.service.impl.ulttech.app.UltTimeSyncTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP019, id 145, zombie process check, with a quoted '5' and ninth value 1.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP019','僵尸进程','旗舰版技术体检指标','应用服务器','应用服务器','ultzombie',1,'5',"
                    + "'系统僵尸进程检查。','nc.cloudinspect.service.impl.ulttech.app.UltZombieTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHAPP020, id 146, is the last application server target. Its '0%' matches a
            // description that expects no packet loss between hosts.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",26,'ULTTECHAPP020','网络丢包率','旗舰版技术体检指标','应用服务器','应用服务器','ultnetlose',10,'0%',"
                    + "'主机之间网络不存在丢包。','nc.cloudinspect.service.impl.ulttech.app.UltNetLoseTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHDB001 starts the database server group at id 147. The second value changes to
            // 27, the id of the 数据库服务器 step row. The quoted '8.0.30' is a version string that the
            // description ties to MySQL.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",27,'ULTTECHDB001','数据库版本','旗舰版技术体检指标','数据库服务器','数据库服务器','ultdbversion',10,'8.0.30',"
                    + "'MySQL数据库版本。','nc.cloudinspect.service.impl.ulttech.db.UltDbVersionTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHDB002, id 148, MySQL status. From this group on, the class strings point into
            // the ulttech.db package.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",27,'ULTTECHDB002','数据库状态','旗舰版技术体检指标','数据库服务器','数据库服务器','ultdbstatus',10,null,"
                    + "'MySQL数据库状态。','nc.cloudinspect.service.impl.ulttech.db.UltDbStatusTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHDB003, id 149, MySQL primary and replica status, with no quoted limit.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",27,'ULTTECHDB003','数据库主从状态','旗舰版技术体检指标','数据库服务器','数据库服务器','ultdbclustatus',10,null,"
                    + "'MySQL数据库主从状态。','nc.cloudinspect.service.impl.ulttech.db.UltDbCluStatusTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHDB004, id 150, closes the database group. Apart from the version string at id
            // 147, its quoted '10' is the only non-null limit among the database rows.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",27,'ULTTECHDB004','数据库主从同步超时时间','旗舰版技术体检指标','数据库服务器','数据库服务器','ultdbclutimeout',10,'10',"
                    + "'MySQL数据库主从同步超时时间。','nc.cloudinspect.service.impl.ulttech.db.UltDbCluTimeoutTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW001 opens the middleware group at id 151, with second value 28 (the id of
            // the 中间件 step row) and classes from the ulttech.mw package. All 21 middleware rows
            // use 10, null and 'N' in the same positions.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW001','Nginx状态','旗舰版技术体检指标','中间件','中间件','ultnginx',10,null,"
                    + "'检查Nginx中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltNginxTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW002, id 152, covers the license server together with the Redis it depends
            // on. Id 155 checks Redis on its own.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW002','LicenseServer状态(包括依赖的Redis状态)','旗舰版技术体检指标','中间件','中间件','ultlicserver',10,null,"
                    + "'检查LicenseServer和其依赖的Redis中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltLicenseServerTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW003, id 153, MongoDB status. Its cluster health counterpart is id 169.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW003','MongoDB状态','旗舰版技术体检指标','中间件','中间件','ultmongodb',10,null,"
                    + "'检查MongoDB中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltMongoDBTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW004, id 154, Elasticsearch status. Cluster health is the separate target at
            // id 168.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW004','Elasticsearch状态','旗舰版技术体检指标','中间件','中间件','ultelasticsearch',10,null,"
                    + "'检查Elasticsearch中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltElasticsearchTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW005, id 155, Redis status. Its cluster health target is id 171.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW005','Redis状态','旗舰版技术体检指标','中间件','中间件','ultredis',10,null,"
                    + "'检查Redis中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltRedisTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW006, id 156, Kafka status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW006','Kafka状态','旗舰版技术体检指标','中间件','中间件','ultkafka',10,null,"
                    + "'检查Kafka中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltKafkaTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW007, id 157, MinIO status. Id 170 checks MinIO cluster health.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW007','MinIO状态','旗舰版技术体检指标','中间件','中间件','ultminio',10,null,"
                    + "'检查MinIO中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltMinIOTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW008, id 158, Kibana status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW008','Kibana状态','旗舰版技术体检指标','中间件','中间件','ultkibana',10,null,"
                    + "'检查Kibana中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltKibanaTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW009, id 159, Converter status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW009','Converter状态','旗舰版技术体检指标','中间件','中间件','ultconverter',10,null,"
                    + "'检查Converter中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltConverterTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW010, id 160, NIFI status. The class UltNIFITargetImpl keeps the upper-case
            // spelling used in the name.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW010','NIFI状态','旗舰版技术体检指标','中间件','中间件','ultnifi',10,null,"
                    + "'检查NIFI中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltNIFITargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW011, id 161, DolphinScheduler status. Its short key is 'ultdolsch', not the
            // full name.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW011','DolphinScheduler状态','旗舰版技术体检指标','中间件','中间件','ultdolsch',10,null,"
                    + "'检查DolphinScheduler中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltDolphinSchedulerTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW012, id 162, Greenplum status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW012','Greenplum状态','旗舰版技术体检指标','中间件','中间件','ultgreenplum',10,null,"
                    + "'检查Greenplum中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltGreenplumTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW013, id 163, RabbitMQ status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW013','RabbitMQ状态','旗舰版技术体检指标','中间件','中间件','ultrabbitmq',10,null,"
                    + "'检查RabbitMQ中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltRabbitMQTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW014, id 164, one target covering both the YMS Console and the YMS Registry.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW014','YMS的Console和Registry状态','旗舰版技术体检指标','中间件','中间件','ultyms',10,null,"
                    + "'检查YMS的Console和Registry中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltYMSTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW015, id 165, FastDFS status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW015','FastDFS状态','旗舰版技术体检指标','中间件','中间件','ultfastdfs',10,null,"
                    + "'检查FastDFS中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltFastDFSTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW016, id 166, ZooKeeper status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW016','ZooKeeper状态','旗舰版技术体检指标','中间件','中间件','ultzookeeper',10,null,"
                    + "'检查ZooKeeper中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltZooKeeperTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW017, id 167, InfluxDB status, the last middleware target that checks a
            // single service.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW017','InfluxDB状态','旗舰版技术体检指标','中间件','中间件','ultinfluxdb',10,null,"
                    + "'检查InfluxDB中间件状态。','nc.cloudinspect.service.impl.ulttech.mw.UltInfluxDBTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW018, id 168, begins four cluster health targets. They pair with the
            // single-service rows at ids 154, 153, 157 and 155 but have their own keys and Cluster
            // classes.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW018','ElasticSearch集群健康状态','旗舰版技术体检指标','中间件','中间件','ultelasticsearchcluster',10,null,"
                    + "'检查ElasticSearch集群健康状态。','nc.cloudinspect.service.impl.ulttech.mw.UltElasticsearchClusterTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW019, id 169, MongoDB cluster health.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW019','MongoDB集群健康状态','旗舰版技术体检指标','中间件','中间件','ultmongodbcluster',10,null,"
                    + "'检查MongoDB集群健康状态。','nc.cloudinspect.service.impl.ulttech.mw.UltMongoDBClusterTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW020, id 170, MinIO cluster health.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW020','MinIO集群健康状态','旗舰版技术体检指标','中间件','中间件','ultminiocluster',10,null,"
                    + "'检查MinIO集群健康状态。','nc.cloudinspect.service.impl.ulttech.mw.UltMinIOClusterTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHMW021, id 171, Redis cluster health, the last middleware row.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",28,'ULTTECHMW021','Redis集群健康状态','旗舰版技术体检指标','中间件','中间件','ultrediscluster',10,null,"
                    + "'检查Redis集群健康状态。','nc.cloudinspect.service.impl.ulttech.mw.UltRedisClusterTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S001 opens the K8S group at id 172, with second value 29 (the id of the K8S
            // step row) and classes from the ulttech.k8s package. All 19 rows in this group use
            // 10, null and 'N' in the same positions.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S001','APIServer状态','旗舰版技术体检指标','K8S','K8S','ultapiserver',10,null,"
                    + "'检查K8S中APIServer状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltAPIServerTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S002, id 173, Kube-scheduler status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S002','Kube-scheduler状态','旗舰版技术体检指标','K8S','K8S','ultkubeschd',10,null,"
                    + "'检查K8S中Kube-scheduler状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltKubeSchdTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S003, id 174, Kube-controller-manager status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S003','Kube-controller-manager状态','旗舰版技术体检指标','K8S','K8S','ultkubecm',10,null,"
                    + "'检查K8S中Kube-controller-manager状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltKubeCmTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S004, id 175, Kube-proxy status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S004','Kube-proxy状态','旗舰版技术体检指标','K8S','K8S','ultkubeproxy',10,null,"
                    + "'检查K8S中Kube-proxy状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltKubeProxyTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S005, id 176, status of all nodes in the cluster.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S005','node状态','旗舰版技术体检指标','K8S','K8S','ultnode',10,null,"
                    + "'检查K8S集群所有node状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltNodeTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S006, id 177: the name says SVC, the key is 'ultservice' and the class is
            // UltSVCTargetImpl, so the three do not share one spelling.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S006','SVC状态','旗舰版技术体检指标','K8S','K8S','ultservice',10,null,"
                    + "'检查K8S集群所有Service状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltSVCTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S007, id 178, kubelet status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S007','kubelet状态','旗舰版技术体检指标','K8S','K8S','ultkubelet',10,null,"
                    + "'检查K8S中kubelet状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltKubeletTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S008, id 179, certificate status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S008','证书状态','旗舰版技术体检指标','K8S','K8S','ultcert',10,null,"
                    + "'检查K8S中证书状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltCertTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S009, id 180, checks that CoreDNS resolves names. Id 181 checks resolution
            // from inside containers.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S009','CoreDNS状态','旗舰版技术体检指标','K8S','K8S','ultcoredns',10,null,"
                    + "'检查K8S中CoreDNS是否能正常解析。','nc.cloudinspect.service.impl.ulttech.k8s.UltCoreDNSTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S010, id 181, container DNS resolution, kept apart from the CoreDNS row at
            // id 180.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S010','DNS状态','旗舰版技术体检指标','K8S','K8S','ultdns',10,null,"
                    + "'检查K8S中容器DNS是否能正常解析。','nc.cloudinspect.service.impl.ulttech.k8s.UltDnsTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S011, id 182, Grafana status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S011','Grafana状态','旗舰版技术体检指标','K8S','K8S','ultgrafana',10,null,"
                    + "'检查K8S中Grafana状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltGrafanaTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S012, id 183, Harbor status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S012','Harbor状态','旗舰版技术体检指标','K8S','K8S','ultharbor',10,null,"
                    + "'检查K8S中Harbor状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltHarborTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S013, id 184, Ingress status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S013','Ingress状态','旗舰版技术体检指标','K8S','K8S','ultingress',10,null,"
                    + "'检查K8S中Ingress状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltIngressTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S014, id 185, Prometheus status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S014','Prometheus状态','旗舰版技术体检指标','K8S','K8S','ultprometheus',10,null,"
                    + "'检查K8S中Prometheus状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltPrometheusTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S015, id 186, Docker status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S015','Docker状态','旗舰版技术体检指标','K8S','K8S','ultdocker',10,null,"
                    + "'检查K8S中Docker状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltDockerTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S016, id 187, ETCD status.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S016','ETCD状态','旗舰版技术体检指标','K8S','K8S','ultetcd',10,null,"
                    + "'检查K8S中ETCD状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltETCDTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S017, id 188, looks for abnormal pod applications.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S017','异常应用','旗舰版技术体检指标','K8S','K8S','ultabnormalapp',10,null,"
                    + "'检查K8S中是否存在异常的pod应用。','nc.cloudinspect.service.impl.ulttech.k8s.UltAbnormalAppTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S018, id 189, looks for pod applications that restart frequently.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S018','应用重启次数','旗舰版技术体检指标','K8S','K8S','ultrestartapp',10,null,"
                    + "'检查K8S中频繁重启的Pod应用。','nc.cloudinspect.service.impl.ulttech.k8s.UltRestartAppTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        id++;
        condMap.put(InspectTargetVO.TARGETID, id);
        isExists = DBUtils.checkRecord(InspectTargetVO.TABLENAME, condMap);

        if (isExists == false) {
            // ULTTECHK8S019, id 190, Calico status, the last target. The counter stops at 190 and
            // is not used again, because the step ids below are literals.
            sql = "insert into " + InspectTargetVO.TABLENAME + "(" + InspectTargetVO.getFiledNames()
                    + ") overriding system value values(" + id + ",29,'ULTTECHK8S019','Calico状态','旗舰版技术体检指标','K8S','K8S','ultcalico',10,null,"
                    + "'检查K8S中Calico集群的状态。','nc.cloudinspect.service.impl.ulttech.k8s.UltCalicoTargetImpl','N',null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        // The step checks switch to the InspectStepVO.STEPID key. Their ids are written as
        // literals rather than taken from id, so adding target blocks does not move them.
        condMap.put(InspectStepVO.STEPID, 26);
        isExists = DBUtils.checkRecord(InspectStepVO.TABLENAME, condMap);

        if (isExists == false) {
            // Step rows supply thirteen values for InspectStepVO.getFiledNames(). Step 26, 应用服务器,
            // is the value that the twenty application server targets carry in their second
            // position.
            sql = "insert into " + InspectStepVO.TABLENAME + "(" + InspectStepVO.getFiledNames()
                    + ") overriding system value values(26,'ULTTECH01','应用服务器','旗舰版技术体检指标','resources/',0,0,null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        // Step 27, 数据库服务器, matches the second value of the four database targets, ids 147 to 150.
        condMap.put(InspectStepVO.STEPID, 27);
        isExists = DBUtils.checkRecord(InspectStepVO.TABLENAME, condMap);

        if (isExists == false) {
            sql = "insert into " + InspectStepVO.TABLENAME + "(" + InspectStepVO.getFiledNames()
                    + ") overriding system value values(27,'ULTTECH02','数据库服务器','旗舰版技术体检指标','resources/',0,0,null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        // Step 28, 中间件, matches the second value of the 21 middleware targets, ids 151 to 171.
        condMap.put(InspectStepVO.STEPID, 28);
        isExists = DBUtils.checkRecord(InspectStepVO.TABLENAME, condMap);

        if (isExists == false) {
            sql = "insert into " + InspectStepVO.TABLENAME + "(" + InspectStepVO.getFiledNames()
                    + ") overriding system value values(28,'ULTTECH03','中间件','旗舰版技术体检指标','resources/',0,0,null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        condMap.clear();
        // Step 29, K8S, matches the 19 targets with ids 172 to 190. Steps are queued after all
        // targets, so on an empty table every target insert comes before every step insert in the
        // list.
        condMap.put(InspectStepVO.STEPID, 29);
        isExists = DBUtils.checkRecord(InspectStepVO.TABLENAME, condMap);

        if (isExists == false) {
            sql = "insert into " + InspectStepVO.TABLENAME + "(" + InspectStepVO.getFiledNames()
                    + ") overriding system value values(29,'ULTTECH04','K8S','旗舰版技术体检指标','resources/',0,0,null,null,null,null,null,'"
                    + "2019-11-14 09:53:07')";
            sqls.add(sql);
        }

        // When every target and step row already exists the list is empty and DBUtils.execSqls is
        // not called, so a repeated run ends after its 68 checks.
        if (sqls != null && sqls.size() > 0) {
            // Hands over all queued statements at once, in queue order: targets by ascending id,
            // then steps 26 to 29.
            DBUtils.execSqls(sqls);
        }

    }

}
