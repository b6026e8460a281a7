/*
 * Runs one native session through a fixed sequence: it clears the certificate sets, selects a
 * signing certificate, and signs a string and a file. It then loads an encryption certificate from
 * disk and envelopes a string and a file. The session opens before the try block and is released
 * in the finally block.
 */
package welronia.sgcc;

import java.io.File;
import java.io.FileInputStream;

public class Demo {

	public Demo() {
		
	}
	public static void main(String[] args) throws Exception
	{
		WelroNia kit = new WelroNia("JNIWelroNia.SGCC.x86");//不是文件名称，而是由前缀"lib"+dllName+".so"构成动态库的文件名
		// This call sits outside the try, so if it throws, releaseSession is never reached.
		kit.createSession();
		try
		{
		
			//清除证书
		boolean ret = kit.clearUseCerts(true); 
		// True clears the own certificates and false clears the encryption or other-party ones,
		// per WelroNia's parameter docs.
		ret = kit.clearUseCerts(false);
			
		ret = kit.selectSignCerts("");//选择签名证书
		System.out.println(ret);
			//打印选择的签名证书
		String signCertContent =  kit.getCertContent(true);
		System.out.println("the sign cert is:" + signCertContent);
			//获取证书DN信息
		String DN = kit.getCertDN(signCertContent);
		System.out.println("the cert DN is:" + DN);
		
		// Type 0 sets the digest algorithm and type 1 sets the encryption algorithm.
		kit.setAlgorithm(0,WelroNia.SHA1);
		kit.setAlgorithm(1,WelroNia.RC4);
		String signData = kit.signMessageDetached("hello");
		System.out.println("the sign message is:" + signData);
		
		String srcFilePath = "./TestData/source.txt";
		ret = kit.signFile(srcFilePath, "./TestData/signFile.txt");
		System.out.println("file sign is:" + ret);
		
		String detachSign = kit.signFileDetachedOutMsg(srcFilePath);
		System.out.println("file detach sign is:" + detachSign);
			//添加加密证书
		File f = new File("./TestData/sm2Encrypt.cer");
		FileInputStream fis = new FileInputStream(f);
		byte[] tempData = new byte[(int) f.length()];
		fis.read(tempData);
		fis.close();
		// The file bytes are decoded with the platform default charset.
		kit.addUseCertByContent(new String(tempData));
		String encryptCertContent = kit.getCertContent(false);
		System.out.println("the encrypt cert is:" + encryptCertContent);
		
		String envelopeMessage = kit.envelopeMessage("hello");
		System.out.println("the envelope message is:" + envelopeMessage);
			
		String envelopeFilePath = "./TestData/testEnvelopeFilePath.txt";
		ret = kit.envelopeFile(srcFilePath, envelopeFilePath);
		System.out.println("envelope file: " + ret);
		
		}
		finally
		{
			// This runs whether or not any step above throws.
			kit.releaseSession();
		}
	}

}
