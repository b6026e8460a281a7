/* Stand-in for the vendor's libJNIWelroNia.SGCC.x86.so and the USB key: WelroNia's natives on
 * OpenSSL 3's CMS. The key: a PEM file of certificate and private key pairs, named by WELRONIA_KEY. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/pem.h>
#include <openssl/cms.h>
#include <openssl/err.h>
#include <openssl/provider.h>

/* A native taking the session's handle, then the given parameters. */
#define NATIVE(type, name, ...) JNIEXPORT type JNICALL Java_welronia_sgcc_WelroNia_JNI##name(JNIEnv *env, jobject o, jlong ctx, ##__VA_ARGS__)

typedef struct
{
	X509 *cert;
	EVP_PKEY *key;
	STACK_OF(X509) *use;
	const EVP_MD *md;
	const EVP_CIPHER *cipher;
} Session;

static Session *session(jlong ctx)
{
	ERR_clear_error();
	return (Session *)ctx;
}

static int has(const void *cert)
{
	if (!cert)
		ERR_raise(ERR_LIB_X509, X509_R_NO_CERTIFICATE_FOUND);
	return cert != NULL;
}

/* The string's text, or the file it names opened in mode. */
static BIO *bio(JNIEnv *env, jstring js, const char *mode)
{
	const char *s = (*env)->GetStringUTFChars(env, js, NULL);
	BIO *b = mode ? BIO_new_file(s, mode) : BIO_new(BIO_s_mem());
	if (!mode)
		BIO_puts(b, s);
	(*env)->ReleaseStringUTFChars(env, js, s);
	return b;
}

static char *chars(BIO *b)
{
	char *p;
	BIO_write(b, "", 1);
	BIO_get_mem_data(b, &p);
	return p;
}

/* b's text when ok, else an exception with OpenSSL's reason; frees b. */
static jstring str(JNIEnv *env, BIO *b, int ok)
{
	jstring r = ok ? (*env)->NewStringUTF(env, chars(b)) : NULL;
	if (!ok)
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), ERR_reason_error_string(ERR_peek_last_error()));
	BIO_free(b);
	return r;
}

static int name(BIO *b, X509 *c)
{
	return X509_NAME_print_ex(b, X509_get_subject_name(c), 0, XN_FLAG_RFC2253 & ~ASN1_STRFLGS_ESC_MSB) >= 0;
}

static X509 *cert(JNIEnv *env, jstring content)
{
	BIO *b = bio(env, content, NULL);
	X509 *c = PEM_read_bio_X509(b, NULL, NULL, NULL);
	BIO_free(b);
	return c;
}

static void clear(Session *s, jboolean self)
{
	if (self)
	{
		X509_free(s->cert);
		EVP_PKEY_free(s->key);
		s->cert = NULL;
		s->key = NULL;
	}
	else
		while (sk_X509_num(s->use))
			X509_free(sk_X509_pop(s->use));
}

/* Signs in, or envelopes it to the use certificates, into out in PEM. */
static int pem(Session *s, int envelope, int flags, BIO *in, BIO *out)
{
	CMS_ContentInfo *cms = NULL;
	EVP_PKEY *pk;
	X509_ALGOR *alg;
	int i, ok;
	flags |= CMS_BINARY | CMS_PARTIAL;
	if (in && has(envelope ? sk_X509_value(s->use, 0) : s->cert))
		cms = envelope ? CMS_encrypt(s->use, NULL, s->cipher, flags) : CMS_sign(NULL, NULL, NULL, NULL, flags);
	/* OpenSSL 3.0 leaves an SM2 recipient's key encryption algorithm empty. */
	for (i = 0; cms && envelope && i < sk_CMS_RecipientInfo_num(CMS_get0_RecipientInfos(cms)); i++)
		if (CMS_RecipientInfo_ktri_get0_algs(sk_CMS_RecipientInfo_value(CMS_get0_RecipientInfos(cms), i), &pk, NULL, &alg) && EVP_PKEY_is_a(pk, "SM2"))
			X509_ALGOR_set0(alg, OBJ_nid2obj(NID_sm2), V_ASN1_UNDEF, NULL);
	ok = cms && (envelope || CMS_add1_signer(cms, s->cert, s->key, s->md, 0)) && CMS_final(cms, in, NULL, flags) && PEM_write_bio_CMS(out, cms);
	CMS_ContentInfo_free(cms);
	return ok;
}

static jstring text(JNIEnv *env, jlong ctx, int envelope, int flags, jstring src, const char *mode)
{
	Session *s = session(ctx);
	BIO *in = bio(env, src, mode), *out = BIO_new(BIO_s_mem());
	jstring r = str(env, out, pem(s, envelope, flags, in, out));
	BIO_free(in);
	return r;
}

static jboolean save(JNIEnv *env, jlong ctx, int envelope, jstring src, jstring dst)
{
	Session *s = session(ctx);
	BIO *in = bio(env, src, "rb"), *out = in ? bio(env, dst, "wb") : NULL;
	jboolean ok = out && pem(s, envelope, 0, in, out);
	BIO_free(in);
	BIO_free(out);
	return ok;
}

JNIEXPORT jlong JNICALL Java_welronia_sgcc_WelroNia_JNICreateSession(JNIEnv *env, jobject o)
{
	Session *s = calloc(1, sizeof *s);
	OSSL_PROVIDER_load(NULL, "legacy");
	OSSL_PROVIDER_load(NULL, "default");
	s->use = sk_X509_new_null();
	s->md = EVP_sha1();
	s->cipher = EVP_rc4();
	return (jlong)s;
}

NATIVE(void, ReleaseSession)
{
	Session *s = session(ctx);
	clear(s, JNI_TRUE);
	sk_X509_pop_free(s->use, X509_free);
	free(s);
}

NATIVE(jboolean, SelectSignCerts, jstring subject)
{
	Session *s = session(ctx);
	const char *want = (*env)->GetStringUTFChars(env, subject, NULL), *path = getenv("WELRONIA_KEY");
	BIO *key = path ? BIO_new_file(path, "r") : NULL, *b;
	X509 *c;
	EVP_PKEY *k;
	int found = 0;
	while (!found && key && (c = PEM_read_bio_X509(key, NULL, NULL, NULL)))
	{
		k = PEM_read_bio_PrivateKey(key, NULL, NULL, NULL);
		name(b = BIO_new(BIO_s_mem()), c);
		if ((found = k && strstr(chars(b), want)))
		{
			clear(s, JNI_TRUE);
			s->cert = c;
			s->key = k;
		}
		else
		{
			X509_free(c);
			EVP_PKEY_free(k);
		}
		BIO_free(b);
	}
	BIO_free(key);
	(*env)->ReleaseStringUTFChars(env, subject, want);
	return found;
}

NATIVE(jboolean, AddUseCertByContent, jstring content)
{
	Session *s = session(ctx);
	X509 *c = cert(env, content);
	return c && sk_X509_push(s->use, c);
}

NATIVE(jboolean, ClearUseCerts, jboolean self)
{
	clear(session(ctx), self);
	return JNI_TRUE;
}

NATIVE(jstring, GetCertContent, jboolean sign)
{
	Session *s = session(ctx);
	X509 *c = sign ? s->cert : sk_X509_value(s->use, 0);
	BIO *b = BIO_new(BIO_s_mem());
	return str(env, b, has(c) && PEM_write_bio_X509(b, c));
}

NATIVE(jstring, GetCertDN, jstring content)
{
	X509 *c = (session(ctx), cert(env, content));
	BIO *b = BIO_new(BIO_s_mem());
	jstring r = str(env, b, c && name(b, c));
	X509_free(c);
	return r;
}

NATIVE(jboolean, SetAlgorithm, jlong type, jstring flag)
{
	Session *s = session(ctx);
	const char *oid = (*env)->GetStringUTFChars(env, flag, NULL);
	int nid = OBJ_txt2nid(oid);
	(*env)->ReleaseStringUTFChars(env, flag, oid);
	if (type == 0 && EVP_get_digestbynid(nid))
		s->md = EVP_get_digestbynid(nid);
	else if (type == 1 && EVP_get_cipherbynid(nid))
		s->cipher = EVP_get_cipherbynid(nid);
	else
		return JNI_FALSE;
	return JNI_TRUE;
}

NATIVE(jstring, SignMessageDetached, jstring data)
{
	return text(env, ctx, 0, CMS_DETACHED, data, NULL);
}

NATIVE(jstring, SignFileDetachedOutMsg, jstring path)
{
	return text(env, ctx, 0, CMS_DETACHED, path, "rb");
}

NATIVE(jboolean, SignFile, jstring src, jstring dst)
{
	return save(env, ctx, 0, src, dst);
}

NATIVE(jstring, EnvelopeMessage, jstring data)
{
	return text(env, ctx, 1, 0, data, NULL);
}

NATIVE(jboolean, EnvelopeFile, jstring src, jstring dst)
{
	return save(env, ctx, 1, src, dst);
}
