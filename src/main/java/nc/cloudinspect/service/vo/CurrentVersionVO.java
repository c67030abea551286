/*
 * Maps a CurrentVersion XML element through XStream aliases onto the client version, the agent
 * version and their dates, each held as plain text.
 */
package nc.cloudinspect.service.vo;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description 当前版本VO
 */
@EqualsAndHashCode
@ToString
@Data
@XStreamAlias("CurrentVersion")
public class CurrentVersionVO {
	@XStreamAlias("version")
	private String version;

	@XStreamAlias("versionDate")
	private String versionDate;

	@XStreamAlias("agentVersion")
	private String agentVersion;

	@XStreamAlias("agentVersionDate")
	private String agentVersionDate;
}
