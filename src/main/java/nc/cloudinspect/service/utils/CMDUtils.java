package nc.cloudinspect.service.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 执行系统命令并按行返回其标准输出
 */
public class CMDUtils {

    // 取得Logger实例
    private static Logger logger = LogManager.getLogger(CMDUtils.class);

    /**
     * Returns stdout lines only; stderr is read and dropped. On any exception the lines read so
     * far are returned, possibly none.
     */
    public static List<String>  runcmd(String cmd, boolean isWin) {
    	List<String> results = new ArrayList<String>();
        BufferedReader bReader = null;
        Process p = null;
        try {
            if (isWin) {
                p = Runtime.getRuntime().exec(cmd);
            } else {
                // Off Windows the whole string goes to bash -c, so pipes, redirects and quoting in
                // cmd are interpreted by the shell.
                String[] cmds = {"/bin/bash", "-c", cmd};
                p = Runtime.getRuntime().exec(cmds);
            }
            // stderr is drained on its own thread, so a command that writes much to it cannot
            // fill that pipe and stall while stdout is read.
            InputStream err = p.getErrorStream();
            new Thread(() -> {
                try {
                    err.transferTo(OutputStream.nullOutputStream());
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }).start();
            bReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = bReader.readLine()) != null) {
            	results.add(line);
            }
            // Waits only after stdout hits end of stream.
            p.waitFor();
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        } finally {
            try {
            	bReader.close();
            	p.destroy();
            } catch (Exception e) {
            	logger.error(e.getMessage(), e);
            }
        }
        return results;
    }

}
