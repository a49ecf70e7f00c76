package com.melvavio.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SecurityAdminTest
{
    static String printed(Runnable run)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try
        {
            run.run();
        }
        finally
        {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void mainEncryptsAndDecrypts123()
    {
        String printed = printed(() -> SecurityAdmin.main(new String[0]));
        assertTrue(printed.startsWith("EAED67D6AEE34390"));
        assertTrue(printed.contains("\n123\u0005\u0005\u0005\u0005\u0005\n"));
    }

    @Test
    public void tripleDesKnownAnswer()
    {
        TripleDes des3 = new TripleDes(new DesKey("12345678".getBytes(), false), new DesKey("abcdefgh".getBytes(), false));
        byte[] cipher = new byte[16];
        des3.cbc_encrypt("TopPayLink".getBytes(), 0, 10, cipher, 0, "12345678".getBytes(), true);
        assertEquals("A115D4303C6B92E454689ADB87DEBB9A", SecurityAdmin.Hex2Asc(cipher));
        assertEquals("TopPayLink", new String(des3.cbc_decrypt(cipher, 0, 16, "12345678".getBytes())));
    }

    @Test
    public void encryptKeepsLeadingZeroAndDecryptGivesTextBack()
    {
        SecurityAdmin admin = new SecurityAdmin();
        String hex = admin.encrypt("root");
        assertEquals("04D0EF71C50D85D4", hex);
        String printed = printed(() -> assertEquals("root", admin.decrypt(hex).trim()));
        assertFalse(printed.contains("root") || printed.contains(hex));
        assertEquals("root", admin.decrypt(SecurityAdmin.Asc2Hex(hex)).trim());
    }

    @Test
    public void hexConversions()
    {
        assertArrayEquals(new byte[] { 0, (byte)0xAB, 0x7F }, SecurityAdmin.Asc2Hex("00aB7f"));
        assertEquals("00AB7F", SecurityAdmin.Hex2Asc(new byte[] { 0, (byte)0xAB, 0x7F }));
        assertNull(SecurityAdmin.Asc2Hex("abc"));
        assertNull(SecurityAdmin.Asc2Hex("0g"));
    }
}
