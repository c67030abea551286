/*
 * Computes and caches the screen size and a suggested stage width and height. getWidth, getHeight
 * and the private stage computation fill the shared scrnsize from AWT's Toolkit on first use.
 * getStageWidth and getStageHeight run the stage computation once and then read the cached whMap.
 * That computation compares Toolkit's size with the display mode's size to adjust the Windows
 * scaling read by getScaling, then derives the stage size from the result.
 */
package nc.cloudinspect.ui.utils;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import nc.cloudinspect.service.utils.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 屏幕大小工具类
 *
 */
public class ScreenSize {

	private static Logger logger = LogManager.getLogger(ScreenSize.class);

    /** 屏幕尺寸 */
	private static Dimension scrnsize;
    /** 宽和高 */
	private static Map<String, Double> whMap;

    /**
     * 获取屏幕宽度
     *
     * @return
     */
	public static int getWidth() {
        // The first call caches the size, and later calls return that cached value.
        if(scrnsize == null) {
            scrnsize = Toolkit.getDefaultToolkit().getScreenSize();
        }
		return scrnsize.width;
	}

    /**
     * 获取屏幕高度
     *
     * @return
     */
	public static int getHeight() {
        if(scrnsize == null) {
            scrnsize = Toolkit.getDefaultToolkit().getScreenSize();
        }
		return scrnsize.height;
	}

    /**
     * 获得舞台的最佳高宽
     */
    private static void getStageWidthAndHeight() {
        if(scrnsize == null) {
            scrnsize = Toolkit.getDefaultToolkit().getScreenSize();
        }
        int sWidth = scrnsize.width;
        int sHeight = scrnsize.height;

        GraphicsDevice graphDevice = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        DisplayMode disMode = graphDevice.getDisplayMode();
        int width = disMode.getWidth();
        int height = disMode.getHeight();

        //缩放率
        long scaling = getScaling();
        // The Toolkit size and the display mode size differ when the system scales, and scaling is
        // then divided by their ratio. For example, 125 with widths 1536 and 1920 gives
        // round(12500 / 80.0) = 156.
        if(sWidth != width) {
            scaling = Math.round(scaling * 100 / (sWidth * 100.0 / width));
        }
        //屏幕的宽高比
        double ratio = Math.round(sHeight * 100 / sWidth) / 100.0;

        Map<String, Double> whMapNew = new HashMap<String, Double>();
        double w = 0;
        double h = 0;
        // The height-to-width ratio above uses integer division: 1080 * 100 / 1920 = 56, so 0.56
        // takes this flatter branch, while 1280 by 1024 gives 0.8 and takes the other.
        if(ratio < 0.67) {		//比较平的屏幕
            // Height is 90% of the display mode height divided by scaling/100, capped at 600, and
            // width is 1.5 times the height; for example, height 1080 at scaling 200 gives 486.0
            // and width 729.0.
            h = Math.round(height * 9 * 100 * 100 / (10L * scaling)) / 100.0;
            if(h > 600) {
                h = 600.0;
            }
            w = Math.round(h * 3D * 100 / 2) / 100.0;
            whMapNew.put("width", w);
            whMapNew.put("height", h);
        } else {
            // Width is 90% of the display mode width divided by scaling/100, capped at 900, and
            // height is two thirds of the width; 1280 at scaling 100 gives 1152, which is capped
            // to 900, so height is 600.0.
            w = Math.round(width * 9 * 100 * 100 / (10L * scaling)) / 100.0;
            if(w > 900) {
                w = 900.0;
            }
            h = Math.round(w * 2D * 100 / 3) / 100.0;
        }

        logger.debug("[" + width + ":" + height + "] " + scaling + " [" + sWidth + ":" + sHeight +"] ");
        whMapNew.put("width", w);
        whMapNew.put("height", h);
        // The finished map replaces whMap in a single assignment after both keys are set.
        whMap = whMapNew;

    }

    /**
     * 获得舞台的最佳高宽
     * @return
     */
    public static double getStageWidth() {
        if(null == whMap) {
            getStageWidthAndHeight();
        }
        return whMap.get("width");
    }

    /**
     * 获得舞台的最佳高宽
     * @return
     */
    public static double getStageHeight() {
        if(null == whMap) {
            getStageWidthAndHeight();
        }
        return whMap.get("height");
    }

    /**
     * 获得缩放率
     *
     * @return
     */
    private static long getScaling(){
        Process ps = null;
        try {
            // Queries the current user's AppliedDPI registry value through a reg query process. If
            // the command cannot run, the exception is logged and the fallback of 100 is returned.
            ps = Runtime.getRuntime().exec("reg query \"HKEY_CURRENT_USER\\Control Panel\\Desktop\\WindowMetrics\" /v AppliedDPI");
            // The process reads no input, so its stdin is closed at once.
            ps.getOutputStream().close();
            InputStreamReader inputReader = new InputStreamReader(ps.getInputStream());
            String line;
            String keyValue = null;
            BufferedReader ir = new BufferedReader(inputReader);
            while ((line = ir.readLine ()) != null) {
                if(StringUtils.contains(line, "AppliedDPI")) {
                    line = line.trim();
                    // Keeps the text from 0x to the end of the trimmed line. The value is compared
                    // as a string, so only the five spellings listed below match.
                    keyValue = line.substring(line.indexOf("0x"));
                    break;
                }
            }
            if (!StringUtils.isEmpty(keyValue)) {
                logger.debug("AppliedDPI : " + keyValue);
                if(StringUtils.equals(keyValue, "0x60")) {		//100%
                    return 100L;
                } else if(StringUtils.equals(keyValue, "0x78")) {
                    return 125L;
                } else if(StringUtils.equals(keyValue, "0x90")) {
                    return 150L;
                } else if(StringUtils.equals(keyValue, "0xA8")) {
                    return 175L;
                } else if(StringUtils.equals(keyValue, "0xC0")) {
                    return 200L;
                }
            }
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        } finally {
            // The streams are closed and the process destroyed on every path, including the early
            // returns.
            if (ps != null) {
                try {
                    ps.getInputStream().close();
                    ps.getErrorStream().close();
                } catch (IOException e) {
                    logger.debug(e.getMessage(), e);
                }
                ps.destroy();
            }
        }
        // Fallback for an unlisted value, no matching line, or any failure.
        return 100L;
    }

}
