/*
 * Serializable patch record whose accessors, equals and hashCode are generated by Lombok's @Data,
 * sortable by indexNum.
 */
package nc.cloudinspect.service.umpvo;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class RPatchVO implements Serializable,Comparable<RPatchVO> {

    private static final long serialVersionUID = 1L;
    private String patchpk;
    private String patchName;
    private int indexNum;
    private String servicenum;
    private Date operatetime;


    // Sorts by indexNum in descending order
    @Override
    public int compareTo(RPatchVO o) {
        // A higher indexNum comes first: 7 versus 2 returns -1.
        if(indexNum>o.indexNum){
            return -1;
        }else if(indexNum<o.indexNum) {
            return 1;
        }else{
            return 0;
        }
    }
}
