/*
 * Holds one row of the inspect_result table. The static constants name the table and its columns,
 * and getFiledNames joins them into a comma-separated list. The constructor builds a fresh result
 * by copying server and target data and filling unset values with the CompareResult.NULL
 * description. compareTo groups results by server type and then by IP.
 */
package nc.cloudinspect.service.vo;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import nc.cloudinspect.service.enums.CompareResult;
import nc.cloudinspect.service.enums.ServerClassify;
import nc.cloudinspect.service.utils.DateUtils;
import nc.cloudinspect.service.utils.StringUtils;

/**
 *
 *巡检结果实体
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class InspectResultVO extends BaseVO implements Comparable<InspectResultVO>{
	/**
	 * Each constant holds the column name for the field with the same letters.
	 */
	public static String TABLENAME="inspect_result";
	public static String RESULTID="resultid";
	public static String RECORDID="recordid";
	public static String SERVERID="serverid";
	public static String STEPID="stepid";
	public static String TARGETID="targetid";
	public static String INSPECTTIME="inspecttime";
	public static String SERVERCODE="servercode";
	public static String SERVERNAME="servername";
	public static String SERVERTYPE="servertype";
	public static String SERVERCLASSIFY="serverclassify";
	public static String SERVERIP="serverip";
	public static String NCHOME="nchome";
	public static String TARGETCODE="targetcode";
	public static String TARGETNAME="targetname";
	public static String TARGETTYPE="targettype";
	public static String TARGETSCOPE="targetscope";
	public static String TARGETMODEL="targetmodel";
	public static String TARGETNODE="targetnode";
	public static String TARGETIMPORTANCE="targetimportance";
	public static String TARGETDESC="targetdesc";
	public static String RESULTVALUE="resultvalue";
	public static String TARGETVALUE="targetvalue";
	public static String APPTARGETVALUE = "apptargetvalue";
	public static String COMPARERESULT="compareresult";
	public static String ISERROR="iserror";
	public static String ISFAILED="isfailed";
	public static String FAILMESSAGE="failmessage";
	public static String CANUPLOAD="canupload";
	public static String SPVERSION="spversion";


	/**
	 * Lists columns in field declaration order, then DEF1 to DEF5 and TS from BaseVO; patchlist
	 * has no column here.
	 */
	public static String getFiledNames(){
		return RESULTID+","+RECORDID+","+SERVERID+","+STEPID+","+TARGETID+","+INSPECTTIME
				+","+SERVERCODE+","+SERVERNAME+","+SERVERTYPE+","+SERVERCLASSIFY+","+SERVERIP
				+","+NCHOME+","+TARGETCODE+","+TARGETNAME+","+TARGETTYPE+","+TARGETSCOPE
				+","+TARGETMODEL+","+TARGETNODE+","+TARGETIMPORTANCE+","+TARGETDESC+","+RESULTVALUE
				+","+TARGETVALUE + "," + APPTARGETVALUE +","+COMPARERESULT+","+ISERROR+","+ISFAILED+","+FAILMESSAGE
				+","+CANUPLOAD+","+SPVERSION+","+DEF1+","+DEF2+","+DEF3+","+DEF4+","+DEF5+","+TS;
	}

	private Long resultid;//主健
	private Long recordid;//巡检任务ID
	private Long serverid;//服务器ID
	private Long stepid;//巡检步骤ID
	private Long targetid;//巡检目标ID
	private String inspecttime;//巡检时间
	private String servercode;//服务器编码
	private String servername;//服务器名称
	private String servertype;//服务器类型
	private String serverclassify;//服务器分类
	private String serverip;//服务器IP
	private String nchome;//NC根目录
	private String targetcode; //巡检目标编码
	private String targetname;//巡检目标名称
	private String targettype;//巡检目标类型
	private String targetscope;//巡检目标作用范围
	private String targetmodel;//巡检目标模块
	private String targetnode;//巡检目标节点
	private Integer targetimportance;//巡检目标重要程度
	private String targetdesc;//巡检说明
	private String resultvalue;//巡检结果值
	private String targetvalue;//巡检目标保存值
	private String apptargetvalue;//巡检目标保存值
	private String compareresult;//对比结果
	private String iserror;//是否有错
	private String isfailed;//是否巡检异常
	private String failmessage;//异常原因
	private String canupload;//可以上传
	private String spversion;//补丁版本
	/**
	 * Patch rows are held only in memory alongside the result and are not part of the column list
	 * above.
	 */
	private List<InspectResultPatchVO> patchlist;//补丁列表

	public InspectResultVO(){
	}

	/**
	 * Dereferences server and target at once, so neither may be null; resultid, nchome,
	 * failmessage and patchlist are left null for the caller to fill.
	 */
	public InspectResultVO(Long recordid, ServerVO server, Long stepid, InspectTargetVO target) {
		this.recordid = recordid;
		this.serverid = server.getServerid();
		this.stepid = stepid;
		this.targetid = target.getTargetid();
		// The inspection time is taken when this object is built.
		this.inspecttime = DateUtils.getDateString();
		this.servercode = server.getServercode();
		this.servername = server.getServername();
		this.servertype = server.getServertype();
		this.serverclassify = server.getServerclassify();
		// serverip is filled from getServerInfo, not from a separate IP getter.
		this.serverip = server.getServerInfo();
		this.targetcode = target.getTargetcode();
		this.targetname = target.getTargetname();
		this.targettype = target.getTargettype();
		this.targetscope = target.getTargetscope();
		this.targetmodel = target.getTargetmodel();
		this.targetnode = target.getTargetnode();
		this.targetimportance = target.getTargetimportance();
		this.targetdesc = target.getTargetdesc();
		// Flags use the strings "Y" and "N"; setting iserror here keeps compareTo from failing on
		// objects built this way.
		this.iserror = "N";
		this.isfailed = "N";// 是否巡检失败
		this.resultvalue = CompareResult.NULL.getDesc();
		this.compareresult = CompareResult.NULL.getDesc();
		// An empty saved target value is replaced with the same NULL marker used for the result
		// and compare fields.
		if(StringUtils.isEmpty(target.getTargetsvalue())) {
			this.targetvalue = CompareResult.NULL.getDesc();
		}else {
			this.targetvalue = target.getTargetsvalue();
		}
		
		// Upload is allowed only when the server's classify string equals the PRODUCTSERVER
		// description; any other value, including null, gives "N".
		if (StringUtils.equals(ServerClassify.PRODUCTSERVER.getDesc(),server.getServerclassify())) {
			this.canupload = "Y";
		}else {
			this.canupload = "N";
		}
		this.spversion = CompareResult.NULL.getDesc();// 补丁版本
	}

	/***
	 * 	巡检结果排序规则：1.服务器类型 2.同类型服务器之间按IP排序 3.比较对象为错误结果时，同服务器按重要程度降序排序 4.最后按结果ID排序
	 */
	@Override
	public int compareTo(InspectResultVO result) {
		// Importance is used only when both results have iserror Y. With equal type and IP, error
		// results sort first. It throws NullPointerException if either iserror is null.
		if (result.getIserror().equals("Y") && iserror.equals("Y")) {
			int m = servertype.compareTo(result.getServertype());
			if (m == 0) {
				int i = serverip.compareTo(result.getServerip());
				if (i == 0) {
					// Arguments are swapped so higher importance comes first: with this importance
					// 5 and the other's 3, Integer.compare(3, 5) is -1 and this sorts ahead; a
					// null importance throws when unboxed.
					int j = Integer.compare(result.getTargetimportance(), targetimportance);
					if (j == 0) {
						// The final tie-break is ascending resultid, which must be set, so unsaved
						// objects built by the constructor cannot reach this line safely.
						return resultid.compareTo(result.getResultid());
					}else {
						return j;
					}
				}else {
					return i;
				}
			}else {
				return m;
			}
		}else {
			// Reached when at most one of the two results is an error, so importance plays no
			// part.
			int i = servertype.compareTo(result.getServertype());
			if (i == 0) {
				int j = serverip.compareTo(result.getServerip());
				if (j == 0) {
					// Reversed on purpose: "Y" sorts after "N", so other.compareTo(this) puts the
					// error first, for example "N".compareTo("Y") is negative when this is the
					// error.
					int k = result.getIserror().compareTo(iserror);
					if (k != 0) {
						return k;
					}
					// Same type, IP and error flag fall back to ascending resultid.
					return resultid.compareTo(result.getResultid());
				}else {
					return j;
				}
			}else {
				return i;
			}
		}
	}
}
