/*
 * Answers system-check queries from the machine it runs on. serverCheck builds one JSON object
 * from the JDK, /proc and /etc files, the product's ufjdk/release, and the first -Xmx and matching
 * datasource pool sizes found in the configuration. ultimate maps a check item to output lines,
 * using /proc and /sys files, running processes, local ports, certificates, kubectl and a MySQL
 * handshake, and returns "无" when no middleware or K8s entry matched a running process. generate
 * stores an osinfo snapshot in a volatile field; the next "osinfo" request returns that snapshot
 * once and clears it. osinfo samples disk I/O and CPU load across a one-second sleep, so each call
 * takes at least a second.
 */
package stubs.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nc.cloudinspect.service.utils.StringUtils;

/**
 * Part of the agent stand-in: the system figures of this machine (OS, CPU, memory, disks, TCP
 * connections, uptime ... from the JDK and /proc) for servercheck and servercheckult, and the
 * "ultimate" edition's middleware, K8s and MySQL checks: a process that runs and a port that
 * answers on this machine, else "无" (not deployed).
 */
class MachineProbe {
	/** 中间件：检测项、显示名、进程关键字、端口 */
	private static final String[][] MIDDLEWARE = { { "ultnginx", "nginx", "nginx", "443" },
			{ "ultlicserver", "license-server", "license-server", "" }, { "ultmongodb", "mongodb", "mongod", "27017" },
			{ "ultelasticsearch", "elasticsearch", "org.elasticsearch", "9200" }, { "ultredis", "redis", "redis-server", "6379" },
			{ "ultkafka", "kafka", "kafka.Kafka", "9092" }, { "ultminio", "minio", "minio", "9000" },
			{ "ultkibana", "kibana", "kibana", "5601" }, { "ultconverter", "converter", "converter", "" },
			{ "ultnifi", "nifi", "org.apache.nifi", "8080" }, { "ultdolsch", "dolphinscheduler", "dolphinscheduler", "12345" },
			{ "ultgreenplum", "greenplum", "greenplum", "5432" }, { "ultrabbitmq", "rabbitmq", "rabbit", "5672" },
			{ "ultyms", "yms", "yms", "" }, { "ultfastdfs", "fastdfs", "fdfs_", "22122" },
			{ "ultzookeeper", "zookeeper", "org.apache.zookeeper", "2181" }, { "ultinfluxdb", "influxdb", "influxd", "8086" } };

	/** K8s：检测项、输出格式（%1$s 为 IP，%2$s 为结果码，0 正常）、进程关键字、端口 */
	private static final String[][] K8S = { { "ultapiserver", "kube-apiserver服务:%2$s", "kube-apiserver", "6443" },
			{ "ultkubeschd", "kube-scheduler服务:%2$s", "kube-scheduler", "10259" },
			{ "ultkubecm", "kube-controller-manager服务:%2$s", "kube-controller-manager", "10257" },
			{ "ultkubeproxy", "kube-proxy服务:%1$s,%2$s", "kube-proxy", "10256" },
			{ "ultnode", "节点状态:%1$s,%2$s", "kubelet", "10250" }, { "ultservice", "Service服务:%1$s,%2$s", "kube-apiserver", "6443" },
			{ "ultkubelet", "kubelet服务:%1$s,%2$s", "kubelet", "10250" }, { "ultcoredns", "CoreDNS解析:%2$s", "coredns", "53" },
			{ "ultdns", "DNS解析:%1$s,%2$s", "coredns", "53" }, { "ultgrafana", "Grafana:%1$s,%2$s", "grafana", "3000" },
			{ "ultharbor", "Harbor,%2$s", "harbor", "" }, { "ultingress", "ingress服务:%2$s", "ingress-controller", "" },
			{ "ultprometheus", "prometheus服务:%1$s,%2$s", "prometheus", "9090" }, { "ultdocker", "docker服务:%1$s,%2$s", "dockerd", "" },
			{ "ultetcd", "etcd服务:%1$s,%2$s", "etcd", "2379" }, { "ultcalico", "calico服务:%1$s,%2$s", "calico-node", "" } };

	/** servergenerate 采集的系统信息，随后的 servercheckult osinfo 使用 */
	private volatile List<String> generated;

	// ---------------- 本机信息 ----------------

	boolean isLocal(String ip) {
		try {
			InetAddress a = InetAddress.getByName(ip);
			return a.isLoopbackAddress() || a.isAnyLocalAddress() || NetworkInterface.getByInetAddress(a) != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** 本机首个非回环 IPv4 地址 */
	String localIp() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address && !a.isLoopbackAddress() && ni.isUp()) {
						return a.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// 取不到网卡地址时用回环地址
		}
		return "127.0.0.1";
	}

	boolean portOpen(String host, int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host, port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean running(String keyword) {
		return ProcessHandle.allProcesses().filter(p -> p.pid() != ProcessHandle.current().pid()).anyMatch(p -> p.info().commandLine()
				.orElse(p.info().command().orElse("")).toLowerCase().contains(keyword.toLowerCase()));
	}

	private static List<String> lines(String path) {
		try {
			return Files.readAllLines(Paths.get(path));
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}

	/** 文件中以 prefix 开头的首行的其余部分，没有时为 null */
	private static String field(String path, String prefix) {
		return lines(path).stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length()).replace("\"", "").trim())
				.findFirst().orElse(null);
	}

	/** /proc/meminfo 的某项（kB），没有时为 -1 */
	private static long meminfo(String key) {
		String v = field("/proc/meminfo", key + ":");
		return v == null ? -1 : Long.parseLong(v.replaceAll("\\D", ""));
	}

	private static com.sun.management.OperatingSystemMXBean os() {
		return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	}

	private static String osName() {
		return StringUtils.defaultString(field("/etc/os-release", "PRETTY_NAME="), System.getProperty("os.name") + " " + System.getProperty("os.version"));
	}

	private static String percent(double rate) {
		return String.format("%.2f%%", rate * 100);
	}

	private static String gb(double bytes) {
		return String.format("%.1f", bytes / 1024 / 1024 / 1024);
	}

	/** 内存使用率：优先按 MemAvailable（不计缓存） */
	private static double memRate() {
		long total = meminfo("MemTotal");
		return total > 0 ? 1 - (double) meminfo("MemAvailable") / total : 1 - (double) os().getFreeMemorySize() / os().getTotalMemorySize();
	}

	/** 磁盘挂载点：Linux 取 /proc/mounts 中的块设备（同一设备只取一次），其它系统取各盘符 */
	private static List<File> disks() {
		List<File> disks = new ArrayList<>();
		List<String> devices = new ArrayList<>();
		for (String l : lines("/proc/mounts")) {
			String[] f = l.split(" ");
			if ((f[0].startsWith("/dev/") || f[2].equals("overlay")) && !devices.contains(f[0]) && new File(f[1]).getTotalSpace() > 0) {
				devices.add(f[0]);
				disks.add(new File(f[1]));
			}
		}
		return disks.isEmpty() ? Stream.of(File.listRoots()).filter(r -> r.getTotalSpace() > 0).collect(Collectors.toList()) : disks;
	}

	/** 最大打开文件数（软限制） */
	private static String maxOpenFiles() {
		String v = field("/proc/self/limits", "Max open files");
		return v == null ? null : v.split("\\s+")[0];
	}

	/** 标准版体检数据：键为应用服务器体检指标的 targetnode */
	JSONObject serverCheck(AgentStub.Conf conf, String dataSource, File home) {
		JSONObject json = new JSONObject();
		json.put("os_name", osName());
		json.put("os_bit", System.getProperty("os.arch"));
		json.put("max_open_file", maxOpenFiles());
		JSONArray sizes = new JSONArray();
		JSONArray rates = new JSONArray();
		for (File d : disks()) {
			sizes.add(Map.of("diskname", d.getPath(), "disksize", gb(d.getTotalSpace()) + "G"));
			rates.add(Map.of("diskname", d.getPath(), "diskusepercent", percent(1 - (double) d.getUsableSpace() / d.getTotalSpace())));
		}
		json.put("disk_size", sizes);
		json.put("disk_rate", rates);
		json.put("mem_rate", percent(memRate()));
		// 产品使用的 JDK：产品目录下 ufjdk/release，没有时为运行本服务的 JDK
		json.put("jdk_version", StringUtils.defaultString(field(new File(home, "ufjdk/release").getPath(), "JAVA_VERSION="),
				System.getProperty("java.version")));
		for (String[] s : conf.servers) {
			Matcher m = Pattern.compile("-Xmx(\\d+)([mMgG])").matcher(StringUtils.defaultString(s[4]));
			if (m.find() && !json.containsKey("jvm_xmx")) {
				json.put("jvm_xmx", Long.parseLong(m.group(1)) * (m.group(2).equalsIgnoreCase("g") ? 1024 : 1) + "M");
			}
		}
		json.put("app_version", conf.version);
		for (String[] ds : conf.dataSources) {
			if ((StringUtils.isEmpty(dataSource) || dataSource.equals(ds[0])) && !json.containsKey("max_con")) {
				json.put("max_con", ds[1]);
				json.put("min_con", ds[2]);
			}
		}
		return json;
	}

	// ---------------- 旗舰版 ----------------

	void generate() {
		generated = osinfo();
	}

	/** servercheckult：按检测项回答检测输出行 */
	List<String> ultimate(String node) {
		String ip = localIp();
		List<String> out = new ArrayList<>();
		switch (node) {
		case "osinfo":
			List<String> info = generated == null ? osinfo() : generated;
			generated = null;
			return info;
		case "dbinfo":
			return mysql(ip);
		case "ultdnsconf":
			return List.of("dns:" + ip + "," + (field("/etc/resolv.conf", "nameserver") != null ? 0 : 1));
		case "ulttimesync":
			// 系统时间与硬件时钟之差（秒）
			String rtc = field("/sys/class/rtc/rtc0/since_epoch", "");
			return List.of(rtc == null ? "服务器（" + ip + "）未发现硬件时钟，无法检测系统时间误差"
					: "time:" + ip + "," + Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(rtc)));
		case "ultnginxcert":
			if (running("nginx")) {
				certs("/etc/nginx").forEach((name, days) -> out.add("Nginx证书过期时间：" + ip + "," + name + "," + days));
			}
			return out;
		case "ultcert":
			certs("/etc/kubernetes/pki").forEach((name, days) -> out.add(name + "证书:" + ip + "," + (days < 0 ? 1 : 0)));
			return out.isEmpty() ? List.of("无") : out;
		case "ultabnormalapp":
		case "ultrestartapp":
			return pods(node.equals("ultrestartapp"), ip);
		default:
			break;
		}
		for (String[] m : MIDDLEWARE) {
			if (m[0].equals(node) && running(m[2])) {
				out.add(m[1] + "服务:" + ip + ",0");
				if (!m[3].isEmpty()) {
					out.add(m[3] + "端口连通性:" + ip + "," + (portOpen("127.0.0.1", Integer.parseInt(m[3])) ? 0 : 1));
				}
			}
		}
		for (String[] k : K8S) {
			if (k[0].equals(node) && running(k[2])) {
				out.add(String.format(k[1], ip, k[3].isEmpty() || portOpen("127.0.0.1", Integer.parseInt(k[3])) ? "0" : "1"));
			}
		}
		// 未部署；集群类中间件在单台服务器上也只能是单机部署
		return out.isEmpty() ? List.of("无") : out;
	}

	/** 操作系统检测输出：首行为 "&lt;ip&gt;: -------"，其后为 "检测项:值"，没有取到的项不输出 */
	private List<String> osinfo() {
		List<String> out = new ArrayList<>();
		out.add(localIp() + ": -------");
		long[] io1 = diskIo();
		os().getCpuLoad();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		long[] io2 = diskIo();
		add(out, "系统名称", osName());
		add(out, "系统版本", System.getProperty("os.version"));
		add(out, "系统尾数", System.getProperty("os.arch"));
		add(out, "CPU核数", String.valueOf(Runtime.getRuntime().availableProcessors()));
		add(out, "CPU利用率", percent(Math.max(os().getCpuLoad(), 0)));
		add(out, "内存总量", gb(os().getTotalMemorySize()));
		add(out, "系统内存使用率", percent(memRate()));
		long total = 0;
		List<File> disks = disks();
		for (File d : disks) {
			total += d.getTotalSpace();
			add(out, "文件系统使用空间", d.getPath() + "," + percent(1 - (double) d.getUsableSpace() / d.getTotalSpace()));
		}
		add(out, "硬盘总量", gb(total) + "G");
		for (String l : command("df", "-iP")) {
			String[] f = l.trim().split("\\s+");
			if (f.length >= 6 && disks.contains(new File(f[5])) && f[4].endsWith("%")) {
				add(out, "inode使用空间", f[5] + "," + f[4]);
			}
		}
		add(out, "打开文件描述符", maxOpenFiles());
		String load = field("/proc/loadavg", "");
		add(out, "CPU最近15min的平均负载", load == null ? null : load.split(" ")[2]);
		if (io1 != null) {
			add(out, "read吞吐量", String.format("%.1fKB/s", (io2[0] - io1[0]) * 512 / 1024.0));
			add(out, "write吞吐量", String.format("%.1fKB/s", (io2[1] - io1[1]) * 512 / 1024.0));
		}
		String uptime = field("/proc/uptime", "");
		add(out, "系统运行时长", uptime == null ? null : uptime.split("[ .]")[0]);
		// 非监听状态的 TCP 连接
		List<String> tcp = new ArrayList<>(lines("/proc/net/tcp"));
		tcp.addAll(lines("/proc/net/tcp6"));
		add(out, "系统TCP连接数", tcp.isEmpty() ? null : String.valueOf(tcp.stream().map(l -> l.trim().split("\\s+"))
				.filter(f -> f.length > 3 && f[0].endsWith(":") && !f[3].equals("0A")).count()));
		long swap = meminfo("SwapTotal");
		add(out, "swap使用量", swap < 0 ? null : String.valueOf((swap - meminfo("SwapFree")) / 1024));
		add(out, "zombie进程", !new File("/proc").isDirectory() ? null : String.valueOf(ProcessHandle.allProcesses()
				.map(p -> StringUtils.substringAfterLast(field("/proc/" + p.pid() + "/stat", ""), ")")).filter(s -> s != null && s.trim().startsWith("Z")).count()));
		// 网卡（回环除外）丢弃的包占收发包的比例
		long[] packets = new long[2];
		List<String> dev = lines("/proc/net/dev");
		dev.stream().filter(l -> l.contains(":") && !l.trim().startsWith("lo:")).map(l -> l.substring(l.indexOf(':') + 1).trim().split("\\s+"))
				.forEach(f -> {
					packets[0] += Long.parseLong(f[1]) + Long.parseLong(f[9]);
					packets[1] += Long.parseLong(f[3]) + Long.parseLong(f[11]);
				});
		add(out, "丢包率", dev.isEmpty() ? null : percent(packets[0] == 0 ? 0 : (double) packets[1] / packets[0]));
		return out;
	}

	/** 值中不能有分隔符 ":" */
	private static void add(List<String> out, String label, String value) {
		if (StringUtils.isNotEmpty(value)) {
			out.add(label + ":" + value.replace(':', ' '));
		}
	}

	/** 整盘（/sys/block 下的非 loop、ram 设备）累计读、写扇区数 */
	private static long[] diskIo() {
		List<String> stats = lines("/proc/diskstats");
		long[] io = new long[2];
		for (String l : stats) {
			String[] f = l.trim().split("\\s+");
			if (f.length > 9 && new File("/sys/block/" + f[2]).exists() && !f[2].startsWith("loop") && !f[2].startsWith("ram")) {
				io[0] += Long.parseLong(f[5]);
				io[1] += Long.parseLong(f[9]);
			}
		}
		return stats.isEmpty() ? null : io;
	}

	/** 目录下的证书及其剩余天数（已过期为负数） */
	private static Map<String, Long> certs(String dir) {
		Map<String, Long> out = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(Paths.get(dir))) {
			for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".crt") || f.toString().endsWith(".pem"))::iterator) {
				try (InputStream in = Files.newInputStream(p)) {
					X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
					out.put(p.getFileName().toString().replace(',', ' '),
							TimeUnit.MILLISECONDS.toDays(cert.getNotAfter().getTime() - System.currentTimeMillis()));
				} catch (Exception e) {
					// 不是证书（如私钥）
				}
			}
		} catch (Exception e) {
			// 目录不存在
		}
		return out;
	}

	/** K8s 应用：kubectl 列出的 Pod 中状态异常（非 Running/Completed）或重启超过 5 次的 */
	private List<String> pods(boolean restarts, String ip) {
		List<String> out = new ArrayList<>();
		boolean k8s = running("kubelet");
		List<String> pods = k8s ? command("kubectl", "get", "pods", "-A", "--no-headers") : out;
		for (String[] f : pods.stream().map(l -> l.trim().split("\\s+")).filter(f -> f.length > 4).collect(Collectors.toList())) {
			if (restarts ? Integer.parseInt(f[4].replaceAll("\\D.*", "")) > 5 : !f[3].equals("Running") && !f[3].equals("Completed")) {
				out.add(restarts ? "应用" + f[0] + "/" + f[1] + "重启" + f[4] + "次" : f[0] + "/" + f[1] + "服务:" + ip + "," + f[3]);
			}
		}
		return restarts || !out.isEmpty() ? out : List.of(!k8s ? "无" : pods.isEmpty() ? "kubectl不可用，无法获取应用状态" : "应用服务:all,0");
	}

	private static List<String> command(String... cmd) {
		try {
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			List<String> out = new String(p.getInputStream().readAllBytes()).lines().collect(Collectors.toList());
			return p.waitFor() == 0 ? out : new ArrayList<>();
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}

	/** MySQL：本机 3306 端口的握手包中的服务版本；连不上时是一行错误信息 */
	private static List<String> mysql(String ip) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 3306), 1000);
			s.setSoTimeout(2000);
			InputStream in = s.getInputStream();
			byte[] head = in.readNBytes(4);
			byte[] packet = in.readNBytes((head[0] & 0xff) | (head[1] & 0xff) << 8 | (head[2] & 0xff) << 16);
			int end = 1;
			while (end < packet.length && packet[end] != 0) {
				end++;
			}
			String version = new String(packet, 1, end - 1).replace(':', ' ').replace(',', ' ');
			return List.of("MySQL版本:" + ip + "," + version, "MySQL节点数:1", "MySQL服务:" + ip + ",0");
		} catch (Exception e) {
			return List.of("MySQL主机:服务器（" + ip + "）未部署MySQL或3306端口未连通");
		}
	}
}
