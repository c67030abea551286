/*
 * Serializable record of one file or folder with its path, digest, length, modification time and
 * host, plus the other side's values and a comparison text for matching two copies. Lombok
 * generates the accessors, equals and hashCode, while toString and clone are written by hand.
 */
package nc.cloudinspect.service.umpvo;

import java.io.Serializable;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;


@Data
public class FileMd5 implements Cloneable,Serializable{
	private static final long serialVersionUID = 1L;
	private static Logger logger=LogManager.getLogger(FileMd5.class);
	public FileMd5() {
	}
	/**
	 * Sets only the digest, and every other field keeps its default.
	 */
	public FileMd5(String filemd5) {
		this.md5=filemd5;
	}
   private String filePath;// 文件地址
	private String md5;
	private String filename;
	private String lastmodifytime;
	private String otherlastmodifytime;
	private long filelen;
	private long otherfilelen;
   private String ip;
	private boolean isFile = false;// 是否是文件，true为文件，false为文件夹
	private String compareResultDesc;
	private String otherSideIp;//另一端的ip
	private String otherSideFilePath;//另一端的文件路径
	private String status;//业务上其他地方可以放进来的信息
	/**
	 * The copy is shallow, so both objects share the same field references; if cloning fails, the
	 * error is logged at debug level and null is returned.
	 */
	public FileMd5 clone() {
		FileMd5 o = null;
		try {
			o = (FileMd5) super.clone();
		} catch (CloneNotSupportedException e) {
			logger.debug("克隆异常："+e.getMessage(),e);
		}
		return o;
	}
 
	@Override
	public String toString() {
		return "FileMd5 [filePath=" + filePath + ", filelen=" + filelen
				+ ", filename=" + filename + ", ip=" + ip
				+ ", isFile=" + isFile + ", lastmodifytime=" + lastmodifytime
				+ ", md5=" + md5 + "]";
	}
}
