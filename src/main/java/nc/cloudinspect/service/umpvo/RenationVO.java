/*
 * Serializable link between two patch keys with an index, which XStream maps to a patch XML
 * element.
 */
package nc.cloudinspect.service.umpvo;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

@XStreamAlias("patch")
public class RenationVO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Each field is written as an attribute of the patch element rather than as a child element,
     * so selfpk, otherpk and index appear inline.
     */
    @XStreamAsAttribute
    private String selfpk;
    @XStreamAsAttribute
    private String otherpk;
    @XStreamAsAttribute
    private int index;

    public String getSelfpk() {
        return selfpk;
    }

    public void setSelfpk(String selfpk) {
        this.selfpk = selfpk;
    }

    public String getOtherpk() {
        return otherpk;
    }

    public void setOtherpk(String otherpk) {
        this.otherpk = otherpk;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int num) {
        this.index = num;
    }

}
