package com.melvavio.security;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.java_dll;

/**
 * Process-wide settings held in static fields. Every instance writes the same fields, so the last
 * ini file loaded wins for all callers.
 */
public final class Common
{
	/*
	 * 全局变量
	 * 
	 */
	public static String HttpVersion = "HTTP/1.1";
	public static int TCPTimeOut = 20;

	/**
	 * 日志
	 */
    private static String LogFile = "ca.log";

    /**
     * 文件存放目录
     */
	public static String SLFILESPATH = "";
	/**
	 * 商户ID
	 */
	public static String MERID;
	/**
	 * 客户代码
	 */
	public static String PGID;
	/**
	 * 私钥口令
	 */
	public static String PASSWORD = "";
	/**
	 * 私钥文件路径
	 */
	public static String PRIVATEKEYFILE = "";
	/**
	 * Pem 或 DER
	 */
	public static String CERTIFICATEFORMATE = "pem";
	/**
	 * 加密密钥长度 1024或2048或4096
	 */
	public static int CERTIFICATELENGTH = 4096;
	/**
	 * 证书文件路径
	 */
	public static String CERTIFICATE = "";
	/**
	 * 证书注销列表文件路径（吊销列表）
	 */
	public static String CRL = "";
	/**
	 * 根证书文件路径
	 */
	public static String ROOTCERTIFICATE = "";

	/*
	 * 主机信息
	 */
	public static String HOSTADDRESS = "203.0.113.10";
	public static String HOSTPORT = "9191";
	public static String HOSTURL = "";

    public static int MERIDLENGTH = 13;
    public static int ORDERNOLENGTH = 20;
    public static int InfoLength = MERIDLENGTH + ORDERNOLENGTH
                                   + 12+3+8+4+8+4;
    public static int ErrorCode = 0;

    /*
    * Constructor
    * reads the following items from section [TopPayLink] of the ini file
    * PrivateKey       The private key file
    * MerID            The merchant ID
    * PGID             The PG ID
    * Certificate      The certificate file (PEM format)
    * RootCertificate  The root certificate file
    * CRL         	   The Certificate Revocation List
    * Host		       The Host Name or IP address
    * Port			   The Host service port
    * URL			   The Host final url
    * PASSWORD         The private key password
    * MERIDLENGTH	   MERCHANT ID's length
    * ORDERNOLENGTH	   Order information 's length
    * TCPTimeOut       The socket timeout in seconds
    * LogFile          The log file
    * SLFILESPATH      The directory for stored files
    *
    */
    public Common(String iniFileName)
    {
	    // Missing keys are checked in order and each overwrites ErrorCode, so only the last
	    // missing key's code survives. For example, missing MerID and Port leaves -8.
	    ErrorCode = 0;
  	    INIFile ini = new INIFile(iniFileName);
  	    String sTmp;

        writeLog("Common=>Common( ) begin");
        try
        {
	       	PRIVATEKEYFILE = ini.getValue("TopPayLink", "PrivateKey");
    		if( PRIVATEKEYFILE == null ) ErrorCode = -1;

    		MERID = ini.getValue("TopPayLink", "MerID");
    		if( MERID == null ) ErrorCode = -2;
    		PGID = ini.getValue("TopPayLink", "PGID");
    		if( PGID == null ) ErrorCode = -3;

    		CERTIFICATE = ini.getValue("TopPayLink", "Certificate");
    		if( CERTIFICATE == null ) ErrorCode = -4;

	    	ROOTCERTIFICATE = ini.getValue("TopPayLink", "RootCertificate");
		   	if( ROOTCERTIFICATE == null ) ErrorCode = -5;
		    CRL = ini.getValue("TopPayLink", "CRL");
		   	if( CRL == null ) ErrorCode = -6;

		   	HOSTADDRESS = ini.getValue("TopPayLink", "Host");
		   	if( HOSTADDRESS == null ) ErrorCode = -7;
		   	HOSTPORT = ini.getValue("TopPayLink", "Port");
		   	if( HOSTPORT == null ) ErrorCode = -8;
		   	HOSTURL = ini.getValue("TopPayLink", "URL");
		   	if( HOSTURL == null ) ErrorCode = -9;

		   	PASSWORD = ini.getValue("TopPayLink", "PASSWORD");
		   	if( PASSWORD == null ) ErrorCode = -10;

    		// A missing MERIDLENGTH falls back to 10, not the initial 13. A non-numeric value
    		// throws, which jumps to the catch block and leaves the later settings unread.
    		sTmp = ini.getValue("TopPayLink", "MERIDLENGTH");
    		if( sTmp == null ) MERIDLENGTH = 10;
    		else MERIDLENGTH = Integer.parseInt(sTmp);

    		sTmp = ini.getValue("TopPayLink", "ORDERNOLENGTH");
    		if( sTmp == null )	ORDERNOLENGTH = 20;
    		else ORDERNOLENGTH = Integer.parseInt(sTmp);

	       	sTmp = ini.getValue("TopPayLink", "TCPTimeOut");
		   	// A missing TCPTimeOut becomes 10 seconds, not the initial 20.
		   	if( sTmp == null )	TCPTimeOut = 10;
		   	else TCPTimeOut = Integer.parseInt(sTmp);

		   	sTmp = ini.getValue("TopPayLink", "LogFile");
		   	if( sTmp != null )	LogFile = sTmp;

		   	SLFILESPATH = ini.getValue("TopPayLink", "SLFILESPATH");
		   	if( SLFILESPATH == null )	SLFILESPATH = "./";

	        // With MERIDLENGTH and ORDERNOLENGTH both absent this gives 10 + 20 + 39 = 69.
	        InfoLength = MERIDLENGTH + ORDERNOLENGTH
                + 12+3+8+4+8+4;
        }
        catch( Exception e )
    	{
    		writeLog("initialize Common(" + iniFileName + ") class error =>"+ e.getMessage() );
			// Any exception reports -10, the same code as a missing PASSWORD.
			ErrorCode = -10;
		}
    }

    /*
     * reads a PEM file and converts it to DER
     * Input: Filename the absolute path and file name
     *        cadll the native crypto library bean
     * Return : the DER bytes of the file, or null on error
    */
    public static byte[] dataFromFile(String FileName, java_dll cadll)
    {
        BufferedReader in = null;
        StringBuffer sb = new StringBuffer();

        try
        {
            in = new BufferedReader(new FileReader(FileName));
            String sNextLine = "";

            while( (sNextLine = in.readLine()) != null ) sb.append(sNextLine);
            in.close();
            in = null;
        }
        catch( Exception e )
        {
            return null;
        }

	    String s = sb.toString();
		// One-element array used as an in/out length: it passes the buffer capacity in and
		// receives the number of bytes written.
		int[] iBufferLen = new int[1];
		iBufferLen[0] = s.length();
		byte[] bytBuffer = new byte[iBufferLen[0]];

        int iReturnCode = 0;
		try
		{
			iReturnCode=cadll.PEM2DER_data_format(s.getBytes(), s.getBytes().length, bytBuffer, iBufferLen);
		}
	    catch( Exception e )
	    {
	    	writeLog("Common.dataFromFile() => Exception :" + e.getMessage());
	    	return null;
	    }
        if ( iReturnCode != 0 ) return null;
        // Trims the buffer to the length reported by the conversion call.
        byte[] bytResult = new byte[iBufferLen[0]] ;
        System.arraycopy( bytBuffer, 0, bytResult, 0, iBufferLen[0] );
        return bytResult;
    }

    /*
     * get the CRL
     * Input:cadll the native crypto library bean
     * Return : the DER bytes of the CRL, or null on error
    */

    public static byte[] getCRL(java_dll cadll){
        return dataFromFile(CRL, cadll);
    }

    /**
     * Returns the certificate file's text with line breaks removed and no DER conversion. Returns
     * null if the file cannot be read.
     */
    public static String getCertificate(java_dll cadll)
    {
        BufferedReader in = null;
        StringBuffer sb = new StringBuffer();

        try
        {
            in = new BufferedReader(new FileReader(CERTIFICATE));
            String sNextLine = "";
            while( (sNextLine = in.readLine()) != null )
                sb.append(sNextLine);

            in.close();
            in = null;
        }
        catch( Exception e )
        {
            try
            {
                if (in != null)
                    in.close();
            }
            catch (IOException ioe)
            {
            }
            return null;
        }
        return sb.toString();
    }

    public static String getCommonCurrentDate()
    {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // result is 14 digits in the local time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date( ));
    }

     /*
     * get the Name from Cert
     * Return:  Name from Cert
     * Input:  The Cert
     *         The Cert Length
     */
     public static String getIDFromCert(byte[] cert,int certLen, java_dll cadll)
    {
		int[] CNLen = new int[1];
		// Holds at most 30 bytes. CNLen comes back holding the length actually written.
		CNLen[0] = 30;
		byte[] CN = new byte[CNLen[0]];

        int iRet = cadll.Crypt_Get_Char_Info_FromCert( cert, certLen, 17, CN, CNLen);
        if ( iRet != 0 )
               return null;
        else
               return new String(CN, 0, CNLen[0]);
    }

    /**********************************************************************
     *
	 * 方法名:	getRootCertificate
	 * 描述:	获取根证书
	 * @return	根证书
	*/
    public static byte[] getRootCertificate(java_dll cadll)
    {
        return dataFromFile(ROOTCERTIFICATE, cadll);
    }

    /**
     * Case-insensitive lookup of "KEY=value" inside text such as "a=1&b=2". The value ends at the
     * first '&' after '='. If there is no '&' at all, it ends at '#', then at a newline, then at
     * the end of the text. The value is trimmed.
     */
    public static String getValue(String content, String key)
    {
        int pos = 0;

        if(content.length() < key.length())
            return null;

        String tmpStr = content.toUpperCase();
        key = key.toUpperCase();
        key += "=";
        pos = tmpStr.indexOf(key);
        // Skips matches preceded by a letter or digit, so key "ID" does not match inside "MERID=".
        // A match at index 0 is accepted.
        while (pos > 0 && Character.isLetterOrDigit(tmpStr.charAt(pos - 1)))
            pos = tmpStr.indexOf(key, pos + 1);
        if (pos == -1)
            return null;

        pos = content.indexOf('=', pos);
        if (pos == -1)
            return null;

        int begin = pos + 1;
        int end = content.indexOf('&', pos);
        if (end == -1) {
            end = content.indexOf('#', pos);
            if (end == -1)
                end = content.indexOf('\n', pos);
        }

        String value;
        if (end != -1)
            value = content.substring(begin, end).trim();
        else
            value = content.substring(begin).trim();

        return value;
    }

    public static void writeLog(String s)
    {
    	PrintWriter fileOut = null;
        Date t = new Date( );

        // An empty LogFile turns logging off.
        if ((LogFile.length() == 0) || (LogFile == null)) return;

		try
		{
	    	// Opens in append mode and closes again for every message.
	    	fileOut = new PrintWriter(new FileOutputStream(LogFile, true));
	    	fileOut.println("Time:" + t.toString() + "\tMessage:" + s + "\n");

	       	fileOut.close();
	    	fileOut = null;
		}
    	catch( IOException e )
    	{
    	}
    }

    public static void writeLog(String s, String ErrorDescription)
    {
        ErrorDescription = s;
    }

}
