/*
 * Wraps the path string in a File and returns the list that SqlpathComputer.computeSql produces
 * for it.
 */
package nc.cloudinspect.ui.patch.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SqlFileHandle {
  public static List<File> getSqlFiles(String filePath) {
    List<File> sqlFiles = new ArrayList<File>();

    final File file = new File(filePath);
    sqlFiles = SqlpathComputer.computeSql(file);

    return sqlFiles;
  }
}
