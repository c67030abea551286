/*
 * Lombok-generated accessors carry selected orgs and two periods, check and compare, each as year,
 * month, date or begin and end dates.
 */
package nc.cloudinspect.service.vo;

import java.util.List;

import lombok.Data;

@Data
public class SAppParamVO {

    private String pkOrgs;
    private List<OrgInfoVO> orgInfoList;

    private String checkYear;
    private String checkMonth;
    private String checkDate;
    private String checkBeginDate;
    private String checkEndDate;


    private String compareYear;
    private String compareMonth;
    private String compareDate;
    private String compareBeginDate;
    private String compareEndDate;

}
