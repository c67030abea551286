/*
 * Enumerates supported database versions, where every Oracle name starts with "Oracle" and every
 * SQL Server name starts with "SqlServer". The static methods sort versions into groups only by
 * that name prefix, so a new constant joins a group only if its name follows the pattern. Each
 * call returns a fresh array in declaration order.
 */
package nc.cloudinspect.service.enums;

import java.util.ArrayList;
import java.util.List;

import nc.cloudinspect.service.utils.StringUtils;

public enum DBServerVersion {
    Oracle10G,
    Oracle11G,
    Oracle12C,
    Oracle18C,
    Oracle19C,
    Oracle20C,

    SqlServer2000,
    SqlServer2005,
    SqlServer2008,
    SqlServer2008R2,
    SqlServer2012,
    SqlServer2014,
    SqlServer2016,
    SqlServer2017,
    SqlServer2019,
    SqlServer2022;

    public static String[] getAllDBServerVersion(){
        DBServerVersion[] dbServerVersionArray = DBServerVersion.values();
        int length = dbServerVersionArray.length;
        String[] nameArray = new String[length];
        for(int i=0; i<length; i++){
            nameArray[i] = dbServerVersionArray[i].name();
        }
        return nameArray;
    }

    public static String[] getAllOracleVersion(){
        DBServerVersion[] dbServerVersionArray = DBServerVersion.values();
        int length = dbServerVersionArray.length;
        List<String> nameList = new ArrayList<String>();
        for(int i=0; i<length; i++){
            String name = dbServerVersionArray[i].name();
            // The prefix test is on the constant name; with the current constants this yields six
            // entries, Oracle10G through Oracle20C.
            if(StringUtils.startsWith(name, "Oracle")){
                nameList.add(name);
            }
        }
        return nameList.toArray(new String[0]);
    }

    public static String[] getAllSqlServerVersion(){
        DBServerVersion[] dbServerVersionArray = DBServerVersion.values();
        int length = dbServerVersionArray.length;
        List<String> nameList = new ArrayList<String>();
        for(int i=0; i<length; i++){
            String name = dbServerVersionArray[i].name();
            // With the current constants this yields ten entries, SqlServer2000 through
            // SqlServer2022.
            if(StringUtils.startsWith(name, "SqlServer")){
                nameList.add(name);
            }
        }
        return nameList.toArray(new String[0]);
    }
    
    public static String[] getDbVersionByDBServerType(String dBServerType){
        DBServerVersion[] dbServerVersionArray = DBServerVersion.values();
        int length = dbServerVersionArray.length;
        List<String> nameList = new ArrayList<String>();
        // The argument is compared with DBServerType display texts such as "Oracle数据库", not with
        // enum names. "Oracle", null or any other text matches neither branch, so an empty array
        // is returned.
        if (DBServerType.Oracle.getDesc().equals(dBServerType)) {
            for (int i = 0; i < length; i++) {
                String name = dbServerVersionArray[i].name();
                if (StringUtils.startsWith(name, "Oracle")) {
                    nameList.add(name);
                }
            }
        } else if (DBServerType.SqlServer.getDesc().equals(dBServerType)) {
            for (int i = 0; i < length; i++) {
                String name = dbServerVersionArray[i].name();
                if (StringUtils.startsWith(name, "SqlServer")) {
                    nameList.add(name);
                }
            }
        }
        return nameList.toArray(new String[0]);
    }
}
