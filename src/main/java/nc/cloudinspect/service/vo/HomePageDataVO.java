/*
 * Carries six int counters with Lombok accessors; each defaults to zero.
 */
package nc.cloudinspect.service.vo;

import lombok.Data;

@Data
public class HomePageDataVO {
	private int totalNum;
	private int insNum;
	private int ignoreNum;
	private int uninsNum;
	private int uninsmustNum;
	private int msgNum;
}
