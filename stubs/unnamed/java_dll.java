package unnamed;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Stand-in for the bean over the native crypto library, which cannot be had here:
 * only the members that the project calls, done on java.security / javax.crypto.
 * Each returns 0 for success and a distinct non-zero code for each failure;
 * int[] arguments are in/out lengths (in: room in the buffer; out: bytes written).
 */
public class java_dll
{
    public int Crypt_InitEnvironment(String password)
    {
        return 0;
    }

    public int Crypt_ClearEnvironment()
    {
        return 0;
    }

    private static int put(byte[] data, byte[] out, int[] outLen)
    {
        if( data.length > outLen[0] )
            return 2;
        System.arraycopy(data, 0, out, 0, data.length);
        outLen[0] = data.length;
        return 0;
    }

    private static X509Certificate cert(byte[] der, int derLen) throws Exception
    {
        return (X509Certificate)CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der, 0, derLen));
    }

    private static PrivateKey privateKey(String keyFile, String password) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyFile))
        {
            ks.load(in, password.toCharArray());
        }
        return (PrivateKey)ks.getKey(ks.aliases().nextElement(), password.toCharArray());
    }

    /*
     * PEM text, with or without line breaks, any armour: the DER bytes
     */
    public int PEM2DER_data_format(byte[] pem, int pemLen, byte[] der, int[] derLen)
    {
        try
        {
            String s = new String(pem, 0, pemLen).replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
            return put(Base64.getDecoder().decode(s), der, derLen);
        }
        catch( Exception e )
        {
            return 1;
        }
    }

    /*
     * item 17: the subject's common name
     */
    public int Crypt_Get_Char_Info_FromCert(byte[] der, int derLen, int item, byte[] out, int[] outLen)
    {
        if( item != 17 )
            return 3;
        try
        {
            LdapName name = new LdapName(cert(der, derLen).getSubjectX500Principal().getName());
            for( Rdn rdn : name.getRdns() )
                if( rdn.getType().equalsIgnoreCase("CN") )
                    return put(rdn.getValue().toString().getBytes(), out, outLen);
            return 4;
        }
        catch( Exception e )
        {
            return 1;
        }
    }

    /*
     * algorithm 3: SHA1withRSA with the key of a PKCS#12 file
     */
    public int CA_Crypt_Gen_Signature(int algorithm, String keyFile, String password, byte[] data, int dataLen,
            byte[] sig, int[] sigLen)
    {
        if( algorithm != 3 )
            return 3;
        try
        {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(privateKey(keyFile, password));
            s.update(data, 0, dataLen);
            return put(s.sign(), sig, sigLen);
        }
        catch( Exception e )
        {
            return 1;
        }
    }

    public int Crypt_Ver_Signature_ByCert(int algorithm, byte[] certDer, int certLen, byte[] data, int dataLen,
            byte[] sig, int sigLen)
    {
        if( algorithm != 3 )
            return 3;
        try
        {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(cert(certDer, certLen));
            s.update(data, 0, dataLen);
            return s.verify(sig, 0, sigLen) ? 0 : 4;
        }
        catch( Exception e )
        {
            return 1;
        }
    }

    /*
     * the raw RSA private-key operation, no padding removed: the modulus' length of output
     */
    public int Crypt_Rsa_PrivateKeyDec(String keyFile, String password, byte[] in, int inLen, byte[] out, int[] outLen)
    {
        try
        {
            Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
            rsa.init(Cipher.DECRYPT_MODE, privateKey(keyFile, password));
            return put(rsa.doFinal(in, 0, inLen), out, outLen);
        }
        catch( Exception e )
        {
            return 1;
        }
    }

    /*
     * the certificate is signed by the root, valid at date (yyyyMMddHHmmss), not on the CRL (signed by the root),
     * and allows the key-usage bits asked (bit i = KeyUsage index i) where it carries that extension
     */
    public int Ca_Very_Cert(byte[] root, int rootLen, byte[] certDer, int certLen, byte[] crlDer, int crlLen,
            String date, int keyUsage, int certType)
    {
        try
        {
            X509Certificate ca = cert(root, rootLen);
            X509Certificate c = cert(certDer, certLen);
            X509CRL crl = (X509CRL)CertificateFactory.getInstance("X.509")
                    .generateCRL(new ByteArrayInputStream(crlDer, 0, crlLen));
            try
            {
                c.verify(ca.getPublicKey());
            }
            catch( Exception e )
            {
                return 2;
            }
            try
            {
                c.checkValidity(new SimpleDateFormat("yyyyMMddHHmmss").parse(date));
            }
            catch( Exception e )
            {
                return 3;
            }
            try
            {
                crl.verify(ca.getPublicKey());
            }
            catch( Exception e )
            {
                return 4;
            }
            if( crl.isRevoked(c) )
                return 5;
            boolean[] usage = c.getKeyUsage();
            for( int i = 0; usage != null && i < 9; i++ )
                if( (keyUsage & (1 << i)) != 0 && (i >= usage.length || !usage[i]) )
                    return 6;
            return 0;
        }
        catch( Exception e )
        {
            return 1;
        }
    }
}
