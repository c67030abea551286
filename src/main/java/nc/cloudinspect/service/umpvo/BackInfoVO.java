/*
 * Serializable value object holding two byte arrays and an integer count, exposed through plain
 * getters and setters that neither check nor copy their values.
 */
package nc.cloudinspect.service.umpvo;

import java.io.Serializable;

public class BackInfoVO implements Serializable {
  private static final long serialVersionUID = 1L;
  private byte[] backInfo;
  private byte[] index;
  private int indexNum;

  public byte[] getBackInfo() {
    return this.backInfo;
  }

  /**
   * Stores the caller's own array, so later changes to it show through getBackInfo.
   */
  public void setBackInfo(byte[] backInfo) {
    this.backInfo = backInfo;
  }

  public byte[] getIndex() {
    return this.index;
  }

  public void setIndex(byte[] index) {
    this.index = index;
  }

  public int getIndexNum() {
    return this.indexNum;
  }

  public void setIndexNum(int indexNum) {
    this.indexNum = indexNum;
  }
}
