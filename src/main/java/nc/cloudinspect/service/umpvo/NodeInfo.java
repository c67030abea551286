/*
 * Serializable description of one node's address, port, protocol and start state; Lombok generates
 * the accessors, and a new node starts as non-master.
 */
package nc.cloudinspect.service.umpvo;

import java.io.Serializable;

import lombok.Data;

@Data
public class NodeInfo implements Serializable{
	private static final long serialVersionUID = 5822226269760042646L;
	private String ip;
	private String port;
	private boolean ismaster=false;//是否主节点
	private int status;//1代表正常启动，-1代表未启动
	private String protocol;//http/https
	private String openip;//被挡住的ip（云端测试环境）
}
