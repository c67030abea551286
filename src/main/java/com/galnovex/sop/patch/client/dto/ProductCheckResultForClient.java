/*
 * Serializable Lombok value holder for an update-check result: product identity, expiry time,
 * current and latest client versions, plus domain and module lists; toBuilder copies an instance
 * so selected fields can be changed.
 */
package com.galnovex.sop.patch.client.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
/**
 * 更新检查返回值
 */
public class ProductCheckResultForClient implements Serializable {
    /**
     * Fixed serialization ID; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -7718541053056319804L;
    private String productId;
    private String productName;
    private String productShortName;
    private String customName;
    private String identifyNO;
    private String umpProjectPK;
    private Date expireTime;
    private String versionCode;
    private String versionName;
    private String latestClientVersion;
    private List<DomainDto> domainList;
    private List<ModuleDto> moduleList;
}
