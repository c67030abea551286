/*
 * Lombok-generated mutable holder pairing a file's paths and content with a numeric type and two
 * flags.
 */
package nc.cloudinspect.ui.vo;

import lombok.Data;

@Data
public class NoXMLVO {

    private String filePath;

    private String initFilePath;

    private String fileContent;

    private int patchType;

    private boolean validOne;

    private boolean validTwo;

}
