package gateway;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import com.melvavio.security.DesKey;
import com.melvavio.security.SecurityAdmin;
import com.melvavio.security.TripleDes;

import unnamed.java_dll;

/**
 * Stand-in for the payment gateway, a billing server that can't be had here: it lets the merchant's code run.
 * One connection at a time on 127.0.0.1: reads the request (POST body or GET query string), checks the
 * merchant's signature, answers InqueryOrder, InqueryStat and InqueryBatch from the orders file, closes.
 * Replies are signed with stubs/keys/gateway.p12 and, but for an F code, encrypted for the merchant's certificate.
 * Start: java -cp target/classes gateway.Gateway PORT ORDERS_FILE (from the repo root)
 */
public class Gateway
{
    private static final String PASSWORD = "TopPay1234";
    private static final String KEYS = "stubs/keys/";
    private static final byte[] MARKER = "SahbicLdeeif".getBytes();
    private static final String[] ORDER_FIELDS = { "MerID", "OrderNo", "Amount", "CurrencyCode", "TransDate", "TransType" };
    private static final String[] RANGE_FIELDS = { "MerID", "FromDate", "ToDate", "CurrencyCode", "TransType" };

    private static java_dll cadll = new java_dll();
    private static SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception
    {
        List<String> orders = Files.readAllLines(Paths.get(args[1]));
        String cert = String.join("", Files.readAllLines(Paths.get(KEYS + "gateway.pem")));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Gateway listening on 127.0.0.1:" + args[0]);
        while( true )
        {
            try (Socket con = server.accept())
            {
                String reply = answer(readRequest(con), orders, cert);
                con.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n"
                        + reply + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            catch( Exception e )
            {
                System.err.println("Gateway: " + e);
            }
        }
    }

    private static Map<String, String> readRequest(Socket con) throws Exception
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.ISO_8859_1));
        String first = in.readLine();
        String line;
        int length = 0;
        while( (line = in.readLine()) != null && line.length() > 0 )
            if( line.toLowerCase().startsWith("content-length:") )
                length = Integer.parseInt(line.substring(15).trim());
        String query;
        if( first.startsWith("GET ") )
        {
            String target = first.split(" ")[1];
            query = target.substring(target.indexOf('?') + 1);
        }
        else
        {
            char[] body = new char[length];
            int n = 0;
            for( int r = 0; n < length && (r = in.read(body, n, length - n)) > 0; n += r );
            query = new String(body, 0, n);
        }
        Map<String, String> fields = new HashMap<String, String>();
        for( String pair : query.split("&") )
        {
            int eq = pair.indexOf('=');
            if( eq > 0 )
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
        }
        return fields;
    }

    private static String answer(Map<String, String> p, List<String> orders, String cert) throws Exception
    {
        String function = p.get("Function");
        String[] names = "InqueryOrder".equals(function) ? ORDER_FIELDS : RANGE_FIELDS;
        StringBuffer signed = new StringBuffer(function);
        for( String name : names )
            signed.append(p.get(name));
        byte[] merchantCert = der(p.get("Cert"));
        byte[] checkValue = p.get("CheckValue") == null ? null : SecurityAdmin.Asc2Hex(p.get("CheckValue"));
        byte[] data = signed.toString().getBytes(StandardCharsets.ISO_8859_1);
        if( function == null || merchantCert == null || checkValue == null || cadll.Crypt_Ver_Signature_ByCert(3,
                merchantCert, merchantCert.length, data, data.length, checkValue, checkValue.length) != 0 )
            return reply("F002", null, cert);

        boolean order = function.equals("InqueryOrder");
        int count = 0;
        long amount = 0;
        StringBuffer records = new StringBuffer();
        for( String o : orders )
        {
            if( o.length() < 72 || !o.startsWith(p.get("MerID")) )
                continue;
            if( order )
            {
                if( o.substring(13, 33).trim().equals(p.get("OrderNo").trim()) && o.substring(33, 60).equals(
                        p.get("Amount") + p.get("CurrencyCode") + p.get("TransDate") + p.get("TransType")) )
                    return reply(o.substring(60, 64), merchantCert, cert);
            }
            else if( o.substring(45, 48).equals(p.get("CurrencyCode")) && o.substring(56, 60).equals(p.get("TransType"))
                    && o.substring(48, 56).compareTo(p.get("FromDate")) >= 0
                    && o.substring(48, 56).compareTo(p.get("ToDate")) <= 0 )
            {
                count++;
                amount += Long.parseLong(o.substring(33, 45));
                records.append(o.substring(0, 72));
            }
        }
        String clear = "F003";
        if( order )
            clear = "F001";
        else if( function.equals("InqueryStat") )
            clear = String.format("%04d%012d", count, amount);
        else if( function.equals("InqueryBatch") )
            clear = count == 0 ? "F001" : String.format("%04d", count) + records;
        return reply(clear, merchantCert, cert);
    }

    private static byte[] der(String pem)
    {
        if( pem == null )
            return null;
        byte[] der = new byte[4096];
        int[] len = { der.length };
        if( cadll.PEM2DER_data_format(pem.getBytes(), pem.getBytes().length, der, len) != 0 )
            return null;
        return Arrays.copyOf(der, len[0]);
    }

    /*
     * an F code goes out plain; anything else 3DES-encrypted with keys wrapped for the merchant's certificate
     */
    private static String reply(String clear, byte[] merchantCert, String cert) throws Exception
    {
        byte[] text = clear.getBytes(StandardCharsets.ISO_8859_1);
        byte[] sig = new byte[128];
        int[] sigLen = { sig.length };
        if( cadll.CA_Crypt_Gen_Signature(3, KEYS + "gateway.p12", PASSWORD, text, text.length, sig, sigLen) != 0 )
            throw new IllegalStateException("cannot sign with " + KEYS + "gateway.p12");
        String tail = "&Cert=" + cert + "&CheckValue=" + SecurityAdmin.Hex2Asc(sig, 0, sigLen[0]);
        if( clear.charAt(0) == 'F' )
            return "EncryptedMessage=" + clear + tail;

        byte[] R = new byte[128];
        random.nextBytes(R);
        R[0] = 0;
        R[1] = 2;
        for( int i = 2; i < 10; i++ )
            while( R[i] == 0 )
                R[i] = (byte)random.nextInt();
        System.arraycopy(MARKER, 0, R, 10, 12);
        TripleDes des3 = new TripleDes(new DesKey(Arrays.copyOfRange(R, 104, 112), false),
                new DesKey(Arrays.copyOfRange(R, 112, 120), false));
        byte[] encrypted = new byte[(text.length / 8 + 1) * 8];
        des3.cbc_encrypt(text, 0, text.length, encrypted, 0, Arrays.copyOfRange(R, 120, 128), true);

        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(merchantCert)).getPublicKey());
        return "EncryptedMessage=" + SecurityAdmin.Hex2Asc(encrypted) + "&EncryptedKey="
                + SecurityAdmin.Hex2Asc(rsa.doFinal(R)) + tail;
    }
}
