/*
 * Bundles a file's bytes, a key byte array, and a postfix as text and as bytes for encryption
 * work.
 */
package nc.cloudinspect.service.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * <dl>
 * <dt>加解密信息VO
 */
@EqualsAndHashCode
@ToString
@Data
public class CryptVO
{
    private String postfix;

    private byte[] filebyte;

    private byte[] key;

    private byte[] postfixbyte;

}
