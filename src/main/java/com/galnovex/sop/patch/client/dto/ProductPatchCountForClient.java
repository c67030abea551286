/*
 * Serializable Lombok value holder of per-product patch counts, split into installed, ignored and
 * uninstalled.
 */
package com.galnovex.sop.patch.client.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder(toBuilder = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProductPatchCountForClient implements Serializable {
    private static final long serialVersionUID = 3970615611790115172L;
    private String productId;
    private String productName;
    private String identifyNO;
    /**
     * Counts are Integer wrappers, so a field never set stays null rather than 0; unboxing it
     * throws.
     */
    private Integer all;
    private Integer install;
    private Integer ignore;
    private Integer uninstall;
    private Integer necessaryInUninstall;
}
