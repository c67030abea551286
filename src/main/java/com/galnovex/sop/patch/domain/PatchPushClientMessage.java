/*
 * Serializable Lombok @Data message pushed to the client, holding just an id, a title and the
 * message text.
 */
package com.galnovex.sop.patch.domain;

import java.io.Serializable;

import lombok.Data;

/**
 * <p> 推送给客户端的补丁消息
 */
@Data
public class PatchPushClientMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;          //消息id
	private String title;       //消息标题
	private String message;     //消息内容

}
