/*
 * Pairs each encryption/decryption algorithm flag with the fully qualified name of the class that
 * implements it. The flag is kept both as a string and as bytes so callers can use either form,
 * and toString prints the flag and class name together.
 */
package nc.cloudinspect.service.enums;

public enum CryptEnum {
    
	CryptImpl("1","nc.cloudinspect.service.encrypt.CryptImpl"),
	CryptDesc("2","nc.cloudinspect.service.encrypt.CryptDes");
	
	
    /**
     * 加解密算法类型标志
     */
    private String algFlag = null;
    
    /**
     * 加解密算法类型标志byte[]格式
     */
    private byte[] algByte = null;
    
    /**
     * 加密算法实现类全路径
     */
    private String cryptAlgClassName = null;
    
    /**
     * 
     * 方法功能描述：构造函数
     * @param algFlag
     * @param cryptAlgClassName
     */
    private CryptEnum(String algFlag, String cryptAlgClassName)
    {
        this.algFlag = algFlag;
        // The bytes come from String.getBytes with the platform default charset and are computed
        // once per constant; getAlgByte returns this same array.
        this.algByte = algFlag.getBytes();
        this.cryptAlgClassName = cryptAlgClassName;
    }
    
    /**
     * 方法功能描述：cryptAlgClassName
     * @return String cryptAlgClassName
     */
    public String getCryptAlgClassName()
    {
        return cryptAlgClassName;
    }

    /**
     * 方法功能描述：algFlag
     * @return String algFlag
     */
    public String getAlgFlag()
    {
        return algFlag;
    }

    /**
     * 方法功能描述：algByte
     * @return byte[] algByte
     */
    public byte[] getAlgByte()
    {
        return algByte;
    }

    @Override
    public String toString()
    {
        String str = "[algFlag:"+algFlag+"; cryptAlgClassName:"+cryptAlgClassName+"]" ;
        return str;
    }
}
