package nc.cloudinspect.service.vo;

import lombok.Data;

/**
 * 业务返回信息：状态、提示信息和返回数据
 */
@Data
public class ReturnMsgVO {

	// 成功
	public static final int SUCCESS = 0;
	// 失败
	public static final int FAIL = 1;

	private int status;// 0 成功 1 失败
	private String message;// 提示信息
	private Object object;// 返回数据

	public ReturnMsgVO(int status) {
		this.status = status;
	}

	/**
	 * A String argument is the message; any other type goes to the returned data.
	 */
	public ReturnMsgVO(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public ReturnMsgVO(int status, Object object) {
		this.status = status;
		this.object = object;
	}

	public ReturnMsgVO(int status, String message, Object object) {
		this.status = status;
		this.message = message;
		this.object = object;
	}
}
