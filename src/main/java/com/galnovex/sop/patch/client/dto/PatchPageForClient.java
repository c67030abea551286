/*
 * Generic page of patch query results: total counts every matching record, while content holds
 * only the current page's items.
 */
package com.galnovex.sop.patch.client.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * <p> 补丁分页查询结果
 */
@Data
public class PatchPageForClient<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 符合条件的总数
	 */
	private int total;

	/**
	 * 当前页数据
	 */
	private List<T> content;

}
