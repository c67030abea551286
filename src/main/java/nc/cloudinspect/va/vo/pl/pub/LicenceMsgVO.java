/*
 * Carries a licence's end date, trial tag and PLN as strings, with Lombok accessors and a fixed
 * serialization version id.
 */
package nc.cloudinspect.va.vo.pl.pub;

import java.io.Serializable;

import lombok.Data;

/**
 * 授权信息:VO
 */
@Data
public class LicenceMsgVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String endTime;// 授权截止日期

    private String tg;// 试用标记

    private String pln;// PLN

}
