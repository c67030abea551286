/*
 * Project-specific string helpers built on commons-lang3: regular-expression checks, message
 * shaping for storage, ID generation and score formatting. Because the class extends the library
 * class, callers get both sets of methods through one name.
 */
package nc.cloudinspect.service.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 字符串工具：通用方法继承自 commons-lang3 的 StringUtils，此处只补充本项目专用的方法
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

	private static final Pattern IP_PATTERN = Pattern.compile(
			"^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	/** 手机号（可带 +86）、带或不带区号的固话（可带分机号）、400 热线 */
	private static final Pattern PHONE_PATTERN = Pattern.compile(
			"^((\\+?86-?)?1[3-9]\\d{9}|(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?|400-?\\d{3}-?\\d{4})$");
	/** 服务识别码只含字母、数字、下划线和减号（它会作为云端请求路径的一段） */
	private static final Pattern SERVICE_NUM_PATTERN = Pattern.compile("^[A-Za-z0-9_-]+$");

	/** 失败信息入库前的最大长度 */
	private static final int MAX_MSG_LENGTH = 2000;

	/**
	 * 去掉首尾空白后是否为空（null 也算空）
	 */
	public static boolean isEmptyWithTrim(String str) {
		return isEmpty(trim(str));
	}

	/**
	 * null 转为空串，其他对象取 toString
	 */
	public static String nullToString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * 异常信息：优先取 message，message 为空时取异常的类名描述
	 */
	public static String getExceptionMsg(Throwable e) {
		if (e == null) {
			return "";
		}
		return isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
	}

	/**
	 * 截取信息前 2000 个字符，以便存入失败信息字段
	 */
	public static String getSubString(String msg) {
		return left(msg, MAX_MSG_LENGTH);
	}

	/**
	 * 带前缀的主键：前缀 + 去掉横线的 UUID，截为 20 个字符（表主键字段为 varchar(20)）
	 */
	public static String getUuidWithPrefix(String prefix) {
		// For example, prefix "PT" gives PT followed by the first 18 hex digits of the UUID. A
		// prefix of 20 or more characters leaves no random part at all.
		String id = defaultString(prefix) + UUID.randomUUID().toString().replace("-", "");
		return left(id, 20);
	}

	/**
	 * 路径格式化：反斜杠统一为 "/"
	 */
	public static String pathFormat(String path) {
		return replace(path, "\\", "/");
	}

	/**
	 * 把文本中转义的换行 "\n"（反斜杠加 n 两个字符）还原为真正的换行符
	 */
	public static String recoverWrapLineChar(String str) {
		// The escaped CRLF is replaced first, so it becomes a single newline and does not leave a
		// literal backslash-r before the newline.
		return replace(replace(str, "\\r\\n", "\n"), "\\n", "\n");
	}

	/**
	 * 是否为合法的 IPv4 地址
	 */
	public static boolean checkIP(String ip) {
		return ip != null && IP_PATTERN.matcher(ip.trim()).matches();
	}

	/**
	 * 是否为合法的邮箱地址
	 */
	public static boolean isEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}

	/**
	 * 是否为合法的电话号码（手机或固话）
	 */
	public static boolean isPhone(String phone) {
		return phone != null && PHONE_PATTERN.matcher(phone.trim()).matches();
	}

	/**
	 * 服务识别码格式校验
	 */
	public static boolean checkServiceNumReg(String serviceNum) {
		// Unlike the other checks, this value is not trimmed, so leading or trailing spaces fail.
		return serviceNum != null && SERVICE_NUM_PATTERN.matcher(serviceNum).matches();
	}

	/**
	 * 校验云端返回的服务识别码产品版本：可用时返回空串，否则返回错误提示
	 */
	public static String checkServiceNumVersion(String versionName) {
		if (isBlank(versionName)) {
			return "未获取到服务识别码对应的产品版本，请联系服务人员确认服务识别码信息！";
		}
		return "";
	}

	/**
	 * 分数格式化：四舍五入保留两位小数，去掉末尾的 0（如 87.50 得 "87.5"，100.00 得 "100"）
	 */
	public static String formatFloat(float score) {
		// Going through Float.toString rounds the decimal digits the float prints, not its exact
		// binary value. toPlainString keeps 100 from showing as 1E+2 after stripTrailingZeros.
		return new BigDecimal(Float.toString(score)).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros()
				.toPlainString();
	}

	/**
	 * 安全补丁检测评分：按高、中、低级别权重 10、5、1 计算已安装补丁占比的百分制得分，
	 * 没有需安装的补丁时为 100 分
	 */
	public static String reComputeScore(int allHnum, int allMnum, int allLnum, int unHnum, int unMnum,
			int unLnum) {
		// Example: 2 high, 4 medium and 10 low give all = 20+20+10 = 50. With 1 high and 5 low
		// uninstalled, un = 15, and score = 35*100/50 = 70. The clamp at 0 covers uninstalled
		// counts larger than the totals.
		int all = allHnum * 10 + allMnum * 5 + allLnum;
		if (all <= 0) {
			return formatFloat(100);
		}
		int un = unHnum * 10 + unMnum * 5 + unLnum;
		float score = (all - un) * 100f / all;
		return formatFloat(score < 0 ? 0 : score);
	}
}
