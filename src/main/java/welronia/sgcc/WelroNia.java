package welronia.sgcc;

public class WelroNia 
{  
	private native long JNICreateSession() throws Exception;
	private native void JNIReleaseSession(long context) throws Exception;   
	private native boolean JNISelectSignCerts(long context, String certContent) throws Exception; 
	private native boolean JNIAddUseCertByContent(long context, String certContent) throws Exception;  
	private native boolean JNIClearUseCerts(long context, boolean selfOrOthers) throws Exception;  
	private native String  JNIGetCertContent(long context, boolean signOrEncrypt) throws Exception; 
	private native String  JNIGetCertDN(long context, String certContent) throws Exception; 
	private native boolean JNISetAlgorithm(long context, long algType, String algFlag) throws Exception;
	private native String  JNISignMessageDetached(long context, String srcData) throws Exception;
	private native String  JNISignFileDetachedOutMsg(long context, String srcFilePath) throws Exception;
	private native boolean JNISignFile(long context, String srcFilePath, String signFilePath) throws Exception; 
	private native String  JNIEnvelopeMessage(long context, String srcData) throws Exception;
	private native boolean JNIEnvelopeFile(long context, String srcFilePath, String envelopeFilePath) throws Exception;
    
	
	private long context;
	public static final String SHA1 = "1.3.14.3.2.26";
	public static final String RC4 = "1.2.840.113549.3.4";   
		
	public WelroNia(String dllName)
	{ 
		//dllName不是文件名称，而是由前缀"lib"+dllName+".so"构成动态库的文件名
		System.loadLibrary(dllName);
	}
	/**
	 * 创建Session对象 
	 * @throws Exception
	 */
	public void createSession() throws Exception
	{
			context =  JNICreateSession();
	}
	/**
	 * 释放Session对象 
	 * @throws Exception
	 */
	public void releaseSession() throws Exception
	{
			JNIReleaseSession(context);  
	}
	/**
	 * 选择签名证书用来做签名操作
	 * @param subject 签名证书的使用者，可为''
	 * @return 是否成功
	 * @throws Exception
	 */
	public boolean selectSignCerts(String subject) throws Exception
	{
		return JNISelectSignCerts(context, subject);
	}
	/**
	 * 设置加密证书或用户证书
	 * @param certContent 证书内容
	 * @return 是否成功
	 * @throws Exception
	 */
	public boolean addUseCertByContent(String certContent) throws Exception
	{
		return JNIAddUseCertByContent(context, certContent);
	}
	/**
	 * 清除用户证书
	 * @param selfOrOthers true自己 false 加密证书或对方证书
	 * @return 是否成功
	 * @throws Exception
	 */
	public boolean clearUseCerts(boolean selfOrOthers) throws Exception
	{
		return JNIClearUseCerts(context, selfOrOthers);
	}
	/**
	 * 获取证书内容
	 * @param selfOrOthers true自己 false 加密证书或对方证书
	 * @return 证书
	 * @throws Exception
	 */
	public String getCertContent(boolean selfOrOthers) throws Exception
	{
		return JNIGetCertContent(context, selfOrOthers);
	}
	/**
	 * 获取证书DN 
	 * @param certContent 证书内容
	 * @return DN
	 * @throws Exception
	 */
	public String getCertDN(String certContent) throws Exception
	{
		return JNIGetCertDN(context, certContent);
	}
	/**
	 * 设置做操作的算法
	 * @param algType 0: 摘要算法 1: 加密算法
	 * @param algFlag 算法OID，如SHA1、RC4
	 * @return 是否成功
	 * @throws Exception
	 */
	public boolean setAlgorithm(long algType, String algFlag) throws Exception
	{
		return JNISetAlgorithm(context, algType, algFlag);
	}
	/**
	 * 分离签名 
	 * @param srcData 待签名的数据原文
	 * @return 分离签名
	 * @throws Exception
	 */
	public String signMessageDetached(String srcData) throws Exception
	{
		return JNISignMessageDetached(context, srcData);  
	}  
	/**
	 * 文件分离签名
	 * @param srcFilePath 源文件路径
	 * @return 分离签名
	 * @throws Exception
	 */
	public String  signFileDetachedOutMsg(String srcFilePath) throws Exception  
	{
		return JNISignFileDetachedOutMsg(context, srcFilePath); 
	}
	/**
	 * 文件签名
	 * @param srcFilePath 待签名文件的路径
	 * @param signFilePath 签名后的签名文件结果
	 * @return 是否成功
	 * @throws Exception
	 */
	public boolean signFile(String srcFilePath, String signFilePath) throws Exception
	{
		return JNISignFile(context, srcFilePath, signFilePath); 
	}
	/**
	 * 简单封装
	 * @param srcData 源数据
	 * @return  密文
	 * @throws Exception
	 */
	public String envelopeMessage(String srcData) throws Exception
	{
		return  JNIEnvelopeMessage(context, srcData);
	}
	/**
	 * 文件加密
	 * @param srcFilePath 源文件路径
	 * @param envelopeFilePath 加密后的密文路径
	 * @return  是否成功
	 * @throws Exception
	 */
	public boolean envelopeFile(String srcFilePath, String envelopeFilePath) throws Exception
	{
		return  JNIEnvelopeFile(context, srcFilePath, envelopeFilePath);
	}
 }
