/*
 * JUnit tests that drive a WelroNia kit and check its PEM output with Bouncy Castle. Signatures
 * are parsed as CMS signed data and verified against the kit's own sign certificate, and envelopes
 * are parsed as CMS enveloped data and matched to the recipient certificate in the test data. A
 * session is opened before each test, and the file-writing tests all share one output path.
 */
package welronia.sgcc;

import static org.junit.Assert.*;

import java.nio.file.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.io.pem.PemReader;
import org.junit.*;

public class WelroNiaTest
{
	private static final String SOURCE = "TestData/source.txt", OUT = "target/out.pem", USE_CERT = "TestData/sm2Encrypt.cer";
	/**
	 * JUnit 4 builds a new test instance per test, so each test starts with a fresh kit and
	 * default algorithms.
	 */
	private WelroNia kit = new WelroNia("JNIWelroNia.SGCC.x86");

	@Before
	public void createSession() throws Exception
	{
		kit.createSession();
	}

	private static byte[] der(String pem) throws Exception
	{
		return new PemReader(new java.io.StringReader(pem)).readPemObject().getContent();
	}

	private static String read(String path) throws Exception
	{
		return Files.readString(Path.of(path));
	}

	/** Verifies the signature over data by the sign certificate; gives its digest. */
	private String digest(String pem, String data) throws Exception
	{
		// The signature is detached, so the data is supplied here and verification recomputes its
		// digest; only the first signer is checked.
		SignerInformation si = new CMSSignedData(new CMSProcessableByteArray(data.getBytes()), der(pem)).getSignerInfos().iterator().next();
		// A digest mismatch makes verify throw CMSSignerDigestMismatchException rather than return
		// false, which the last check in the first test relies on.
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(new X509CertificateHolder(der(kit.getCertContent(true))))));
		return si.getDigestAlgOID();
	}

	private static void assertEnveloped(String pem, String cipher) throws Exception
	{
		CMSEnvelopedData enveloped = new CMSEnvelopedData(der(pem));
		assertEquals(cipher, enveloped.getEncryptionAlgOID());
		// Matching the recipient ID to the certificate proves the envelope is addressed to that
		// certificate.
		assertTrue(enveloped.getRecipientInfos().iterator().next().getRID().match(new X509CertificateHolder(der(read(USE_CERT)))));
	}

	@Test
	public void signsMessageDetachedBySubjectAndDigest() throws Exception
	{
		String sha256 = "2.16.840.1.101.3.4.2.1";
		assertTrue(kit.selectSignCerts("Second"));
		assertFalse(kit.selectSignCerts("Nobody"));
		assertEquals("CN=Second Signer", kit.getCertDN(kit.getCertContent(true)));
		assertTrue(kit.setAlgorithm(0, sha256));
		// Index 0 takes a digest and refuses a cipher OID; index 1 takes the cipher, as the
		// envelope test shows.
		assertFalse(kit.setAlgorithm(0, WelroNia.RC4));
		String signature = kit.signMessageDetached("hello");
		// A detached signature carries no encapsulated content.
		assertNull(new CMSSignedData(der(signature)).getSignedContent());
		assertEquals(sha256, digest(signature, "hello"));
		assertThrows(CMSSignerDigestMismatchException.class, () -> digest(signature, "hellO"));
	}

	@Test
	public void signsFileDetachedAndIntoFile() throws Exception
	{
		kit.selectSignCerts("");
		// No digest was set in this session, so SHA1 is the default.
		assertEquals(WelroNia.SHA1, digest(kit.signFileDetachedOutMsg(SOURCE), read(SOURCE)));
		assertTrue(kit.signFile(SOURCE, OUT));
		digest(read(OUT), read(SOURCE));
		// signFile embeds the data, so the signed content equals the source text.
		assertEquals(read(SOURCE), new String((byte[]) new CMSSignedData(der(read(OUT))).getSignedContent().getContent()));
	}

	@Test
	public void envelopesMessageAndFileWithCipher() throws Exception
	{
		String aes = "2.16.840.1.101.3.4.1.2";
		assertTrue(kit.addUseCertByContent(read(USE_CERT)));
		assertEquals("CN=SM2 Encrypt", kit.getCertDN(kit.getCertContent(false)));
		// RC4 is the cipher before any setAlgorithm(1, ...) call.
		assertEnveloped(kit.envelopeMessage("hello"), WelroNia.RC4);
		assertTrue(kit.setAlgorithm(1, aes));
		assertTrue(kit.envelopeFile(SOURCE, OUT));
		assertEnveloped(read(OUT), aes);
	}

	@Test
	public void failuresGiveFalseOrOpenSSLReason() throws Exception
	{
		assertFalse(kit.addUseCertByContent("none"));
		assertEquals("no start line", assertThrows(Exception.class, () -> kit.getCertDN("none")).getMessage());
		assertEquals("no such file", assertThrows(Exception.class, () -> kit.signFileDetachedOutMsg("missing")).getMessage());
		kit.selectSignCerts("");
		// True clears the sign certificates and false clears the encryption ones.
		assertTrue(kit.clearUseCerts(true));
		assertEquals("no certificate found", assertThrows(Exception.class, () -> kit.signMessageDetached("hello")).getMessage());
		kit.addUseCertByContent(read(USE_CERT));
		assertTrue(kit.clearUseCerts(false));
		assertEquals("no certificate found", assertThrows(Exception.class, () -> kit.envelopeMessage("hello")).getMessage());
	}

	@Test
	public void demoRunsEachCall() throws Exception
	{
		Path envelope = Path.of("TestData/testEnvelopeFilePath.txt");
		// Deleting first means a non-empty file can only have been written by this run.
		Files.deleteIfExists(envelope);
		Demo.main(new String[0]);
		assertTrue(Files.size(envelope) > 0);
	}
}
