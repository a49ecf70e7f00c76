package com.melvavio.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import unnamed.java_dll;

public class TopPayLinkTest
{
    private java_dll cadll = new java_dll();
    private TopPayLink tpl = new TopPayLink("TopPayLink.ini");

    static String pem(String name) throws Exception
    {
        return String.join("", Files.readAllLines(Paths.get("stubs/keys/" + name)));
    }

    @Before
    public void init()
    {
        assertEquals(0, tpl.initTopPayLink());
        assertEquals(0, tpl.ErrorCode);
    }

    @Test
    public void initFailsWithoutFileOrKey() throws Exception
    {
        // A copy of the ini with no PGID line must make init return -2 with ErrorCode -32. A
        // missing file gives -2 with some non-zero code.
        Path ini = Files.createTempFile("nopgid", ".ini");
        Files.write(ini, Files.readAllLines(Paths.get("TopPayLink.ini")).stream()
                .filter(l -> !l.startsWith("PGID=")).collect(Collectors.toList()));
        TopPayLink lacking = new TopPayLink(ini.toString());
        assertEquals(-2, lacking.initTopPayLink());
        assertEquals(-32, lacking.ErrorCode);
        TopPayLink missing = new TopPayLink("target/missing.ini");
        assertEquals(-2, missing.initTopPayLink());
        assertNotEquals(0, missing.ErrorCode);
        Files.delete(ini);
    }

    @Test
    public void genSignIsTheMerchantsSignature() throws Exception
    {
        String sign = tpl.genSign("InqueryOrder8880000000001");
        // 256 hex digits are a 128-byte signature. The check below passes 128 as its length.
        assertTrue(sign.matches("[0-9A-F]{256}"));
        byte[] cert = Common.dataFromFile("stubs/keys/merchant.pem", cadll);
        byte[] data = "InqueryOrder8880000000001".getBytes();
        assertEquals(0, cadll.Crypt_Ver_Signature_ByCert(3, cert, cert.length, data, data.length,
                SecurityAdmin.Asc2Hex(sign), 128));
        // Signing empty text gives null and ErrorCode -1.
        assertNull(tpl.genSign(""));
        assertEquals(-1, tpl.ErrorCode);
    }

    @Test
    public void getCertificate() throws Exception
    {
        assertEquals(pem("merchant.pem"), tpl.getCertificate());
        Path ini = Files.createTempFile("rootfirst", ".ini");
        // The RootCertificate line is moved to just before the Certificate line. getCertificate
        // must still return the merchant certificate, so the key order in the ini does not matter.
        Files.write(ini, Files.readAllLines(Paths.get("TopPayLink.ini")).stream().filter(l -> !l.startsWith("RootCertificate="))
                .map(l -> l.startsWith("Certificate=") ? "RootCertificate=stubs/keys/root.pem\n" + l : l).collect(Collectors.toList()));
        TopPayLink rootFirst = new TopPayLink(ini.toString());
        assertEquals(0, rootFirst.initTopPayLink());
        Files.delete(ini);
        assertEquals(pem("merchant.pem"), rootFirst.getCertificate());
        Common.CERTIFICATE = "stubs/keys/missing.pem";
        assertNull(tpl.getCertificate());
        assertEquals(-1, tpl.ErrorCode);
    }

    @Test
    public void verifyCertificate() throws Exception
    {
        assertEquals(0, tpl.verifyCertificate(pem("gateway.pem")));
        byte[] der = Common.dataFromFile("stubs/keys/gateway.pem", cadll);
        assertEquals("TopPayLinkPG", Common.getIDFromCert(der, der.length, cadll));
        // getCommonCurrentDate gives yyyyMMddHHmmss, which must be within 60 s of the system
        // clock.
        long date = new SimpleDateFormat("yyyyMMddHHmmss").parse(Common.getCommonCurrentDate()).getTime();
        assertTrue(Math.abs(date - System.currentTimeMillis()) < 60000);
        // A revoked certificate gives ErrorCode -8. The merchant's own certificate and an empty
        // string must also be rejected.
        assertNotEquals(0, tpl.verifyCertificate(pem("revoked.pem")));
        assertEquals(-8, tpl.ErrorCode);
        assertNotEquals(0, tpl.verifyCertificate(pem("merchant.pem")));
        assertNotEquals(0, tpl.verifyCertificate(""));
    }

    @Test
    public void verifySignOfTheGateway() throws Exception
    {
        byte[] data = "0003000000038050".getBytes();
        byte[] sig = new byte[128];
        int[] sigLen = { 128 };
        // The sig buffer holds exactly 128 bytes, and the whole buffer is hex-encoded as the
        // CheckValue.
        assertEquals(0, cadll.CA_Crypt_Gen_Signature(3, "stubs/keys/gateway.p12", "TopPay1234", data, data.length, sig, sigLen));
        String checkValue = SecurityAdmin.Hex2Asc(sig);
        assertTrue(tpl.verifySign("0003000000038050", checkValue, pem("gateway.pem")));
        // One changed digit in the text must fail with ErrorCode -20. A good signature with a
        // revoked certificate must also fail.
        assertFalse(tpl.verifySign("0003000000038051", checkValue, pem("gateway.pem")));
        assertEquals(-20, tpl.ErrorCode);
        assertFalse(tpl.verifySign("0003000000038050", checkValue, pem("revoked.pem")));
    }

    @Test
    public void finalizeClearsTheEnvironment()
    {
        assertEquals(0, tpl.finalizeTopPayLink());
    }
}
