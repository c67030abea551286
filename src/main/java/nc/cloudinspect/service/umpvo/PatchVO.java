/*
 * Patch value object that uses patchId for equality and hashing, and number for sorting in
 * ascending order.
 */
package nc.cloudinspect.service.umpvo;

import java.io.Serializable;

public class PatchVO implements Comparable<PatchVO>, Serializable {
    private static final long serialVersionUID = 0x1;
    private String patchId;
    private Integer number;

    public PatchVO() {

    }

    /**
     * Two patches are equal if they are the same object, or if this patchId is non-null and
     * matches the other's; a null patchId equals only the same instance.
     */
    public boolean equals(Object obj){
        if(super.equals(obj)){
            return true;
        }
        if(obj instanceof PatchVO){
            PatchVO p =  (PatchVO)obj;
            if(this.patchId != null && this.patchId.equals(p.patchId)){
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return patchId != null ? patchId.hashCode() : 0;
    }

    public PatchVO(String patchId, int number) {
        this.patchId = patchId;
        this.number = number;
    }

    public String getPatchId() {
        return patchId;
    }

    public void setPatchId(String patchId) {
        this.patchId = patchId;
    }

    @Override
    public int compareTo(PatchVO o) {
        // For example, numbers 3 versus 5 give -1; an unset number reads as -1, so it sorts before
        // any set non-negative number.
        int res = 0;
        // 正序排列
        if (Integer.compare(this.getNumber(), o.getNumber()) > 0) {
            res = 1;
        } else if (Integer.compare(this.getNumber(), o.getNumber()) < 0) {
            res = -1;

        }
        return res;
    }

    public int getNumber() {
        // An unset number falls back to -1 instead of failing when null is unboxed.
        return number != null ? number : -1;
    }

    public void setNumber(int number) {
        this.number = number;
    }

}
