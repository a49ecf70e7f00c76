package com.melvavio.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import gateway.Gateway;

/**
 * The queries against the gateway stand-in, started here on a free port
 */
public class GatewayTest
{
    private static final String MERID = "8880000000001";
    private static final String ini = "target/gateway-test.ini";
    private TopPayLink tpl = new TopPayLink(ini);

    @BeforeClass
    public static void startGateway() throws Exception
    {
        // Binding port 0 and closing the socket gives a free port number for the gateway to bind
        // shortly after.
        int port;
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        // Only lines starting with "Port=" are changed; every other setting is the same as in
        // TopPayLink.ini.
        Files.write(Paths.get(ini), Files.readAllLines(Paths.get("TopPayLink.ini")).stream()
                .map(l -> l.startsWith("Port=") ? "Port=" + port : l).collect(Collectors.toList()));
        Thread gateway = new Thread(() ->
        {
            try
            {
                Gateway.main(new String[] { Integer.toString(port), "stubs/orders.txt" });
            }
            catch( Exception e )
            {
                throw new IllegalStateException(e);
            }
        });
        gateway.setDaemon(true);
        gateway.start();
        // Polls for up to 100 × 50 ms = 5 s and stops at the first non-null reply, so the tests
        // start only once the gateway accepts connections.
        for( int i = 0; i < 100 && new Http("127.0.0.1", Integer.toString(port), "/").sendRequest("POST", "") == null; i++ )
            Thread.sleep(50);
    }

    @Before
    public void init()
    {
        assertEquals(0, tpl.initTopPayLink());
    }

    @Test
    public void inqueryOrder()
    {
        // The gateway matches the order number, then the exact string amount+currency+date+type.
        // Changing the last amount digit (3000 to 3001) finds no match, giving F001 and ErrorCode
        // -30.
        assertEquals("0001", tpl.inqueryOrder(MERID, "ORD0000003", "000000003000", "156", "20261205", "0001"));
        assertEquals(0, tpl.ErrorCode);
        assertEquals("F001", tpl.inqueryOrder(MERID, "ORD0000003", "000000003001", "156", "20261205", "0001"));
        assertEquals(-30, tpl.ErrorCode);
        assertNull(tpl.inqueryOrder("8880000000002", "ORD0000003", "000000003000", "156", "20261205", "0001"));
        assertEquals(-1, tpl.ErrorCode);
        Common.CERTIFICATE = "stubs/keys/missing.pem";
        assertNull(tpl.inqueryOrder(MERID, "ORD0000003", "000000003000", "156", "20261205", "0001"));
        assertEquals(-5, tpl.ErrorCode);
    }

    @Test
    public void inqueryStat()
    {
        // The reply format is %04d%012d: count 0003, then the amount sum 000000038050, for the
        // 156/0001 orders dated 20261201 to 20261205.
        assertEquals("0003000000038050", tpl.inqueryStat(MERID, "20261201", "20261205", "156", "0001"));
        assertEquals(0, tpl.ErrorCode);
        Common.CERTIFICATE = "stubs/keys/missing.pem";
        assertNull(tpl.inqueryStat(MERID, "20261201", "20261205", "156", "0001"));
        assertEquals(-5, tpl.ErrorCode);
    }

    @Test
    public void inqueryBatch() throws Exception
    {
        assertEquals(0, tpl.inqueryBatch(MERID, "20261202", "20261231", "156", "0001", "target/batch.txt"));
        List<String> lines = Files.readAllLines(Paths.get("target/batch.txt"));
        // One header line plus one line per matching record, in the order of the orders file.
        // ORD0000002's number is space-padded to 20 characters.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0).startsWith("MerID"));
        assertEquals(MERID + "\tORD0000002          \t000000025050\t156\t20261203\t0001\t20261203\t0000", lines.get(1));
        assertTrue(lines.get(2).contains("ORD0000003") && lines.get(3).contains("ORD0000006"));
        // No orders match in November, so the gateway counts 0 and sends F001. The method then
        // returns -1, and ErrorCode carries 0xF001.
        assertEquals(-1, tpl.inqueryBatch(MERID, "20261101", "20261130", "156", "0001", "target/batch.txt"));
        assertEquals(0xF001, tpl.ErrorCode);
        Common.CERTIFICATE = "stubs/keys/missing.pem";
        assertEquals(-1, tpl.inqueryBatch(MERID, "20261202", "20261231", "156", "0001", "target/batch.txt"));
        assertEquals(-5, tpl.ErrorCode);
    }

    @Test
    public void httpPostReplyAndVerifyAuthToken()
    {
        // The signed text is the function name followed by the fields in the gateway's
        // RANGE_FIELDS order, whatever order the request uses.
        String text = "InqueryStat" + MERID + "2026120120261205156" + "0001";
        String request = "Function=InqueryStat&MerID=" + MERID + "&FromDate=20261201&ToDate=20261205&TransType=0001"
                + "&CurrencyCode=156&Cert=" + URLEncoder.encode(tpl.getCertificate()) + "&CheckValue=" + tpl.genSign(text);
        Http http = new Http(Common.HOSTADDRESS, Common.HOSTPORT, Common.HOSTURL);
        String reply = http.sendRequest("POST", request);
        // a reply whose first cipher byte is 0x00 too, about one in 256
        for( int i = 0; i < 3000 && !Common.getValue(reply, "EncryptedMessage").startsWith("00"); i++ )
            reply = http.sendRequest("POST", request);
        String message = Common.getValue(reply, "EncryptedMessage");
        String key = Common.getValue(reply, "EncryptedKey");
        String checkValue = Common.getValue(reply, "CheckValue");
        String cert = Common.getValue(reply, "Cert");
        assertTrue(message.startsWith("00"));
        assertEquals("0003000000038050", tpl.verifyAuthToken(message, key, checkValue, cert));
        // Flipping the first hex digit (0↔1) changes the ciphertext, so verifyAuthToken must give
        // null with ErrorCode -120.
        String changed = (message.charAt(0) == '0' ? "1" : "0") + message.substring(1);
        assertNull(tpl.verifyAuthToken(changed, key, checkValue, cert));
        assertEquals(-120, tpl.ErrorCode);
        assertNull(tpl.verifyAuthToken("0003000000038051", null, checkValue, cert));
    }

    @Test
    public void httpGetAndUnknownMethod()
    {
        Http http = new Http(Common.HOSTADDRESS, Common.HOSTPORT, Common.HOSTURL);
        // This query has no Cert or CheckValue, so the signature check fails and the gateway
        // answers F002 unencrypted.
        String reply = http.sendRequest("GET", "Function=InqueryStat&MerID=" + MERID);
        assertTrue(reply.startsWith("HTTP/1.1 200 OK\n"));
        assertTrue(reply.contains("EncryptedMessage=F002&Cert=-----BEGIN CERTIFICATE-----"));
        assertNull(http.sendRequest("PUT", "Function=InqueryStat"));
    }

    @Test
    public void logFileOfTheIniReceivesLines() throws Exception
    {
        Common.writeLog("GatewayTest marker " + System.nanoTime());
        List<String> log = Files.readAllLines(Paths.get("TopPayLink.log"));
        // The marker includes nanoTime, so an earlier run's line cannot match; the test expects it
        // on the second-to-last line of the log.
        assertTrue(log.get(log.size() - 2).contains("GatewayTest marker"));
    }
}
