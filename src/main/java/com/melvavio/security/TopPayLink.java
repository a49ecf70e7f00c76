/*
 * Builds signed requests to a payment gateway, posts them over HTTP, and checks and decrypts the
 * signed replies, using the native crypto wrapper held in cadll. initTopPayLink must run before
 * anything else: it loads settings into Common's static fields and creates and initializes the
 * library, and finalizeTopPayLink clears that library environment. Each query method validates its
 * input, signs the function name plus the fields with genSign, and posts form fields with the
 * caller certificate and that signature. It then checks the returned certificate with
 * verifyCertificate and the reply with verifyAuthToken, which may RSA-decrypt a triple DES key
 * block first. Failures are reported through the public ErrorCode field, which nested calls
 * overwrite and which callers fold into their own codes.
 */
package com.melvavio.security;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URLEncoder;

import unnamed.java_dll;

public class TopPayLink
{

    /**
     * Native crypto wrapper, null until initTopPayLink succeeds, so every signing, verifying and
     * decrypting method depends on init having run first.
     */
    private java_dll cadll;

    /**
     * Settings file path, handed to the Common constructor in initTopPayLink.
     */
    private String TPLInifile;

    /**
     * Reset to 0 at the start of most public methods and set negative on failure; a method that
     * wraps another adds an offset to the inner code, e.g. genSign's -3 becomes -103 in a query
     * method, so the failing step can be traced.
     */
    public int ErrorCode;

    /**
     * Only read in this class, where it is appended to log lines.
     */
    public String ErrorDescription;

    /**
     * Only stores the path; no library or settings work happens until initTopPayLink.
     */
    public TopPayLink(String FileName)
    {
        TPLInifile = FileName;
        cadll = null;
    }

    /**
     * Turns a hex RSA-encrypted key block into two 8-byte DES keys and an 8-byte IV written into
     * the caller's arrays, returning false with ErrorCode -1 to -5 for each failing step.
     */
    private boolean DecryptDESKey(String EncryptedKey, byte DES_KEY1[],
            byte DES_KEY2[], byte IV[])
    {
        ErrorCode = 0;
        byte R[] = new byte[128];
        byte bytEncryptedKey[] = new byte[128];
        boolean flag = false;
        int nRLen[] = new int[1];
        nRLen[0] = 128;
        // Parsing hex through BigInteger drops leading zero bytes and may add a sign byte: a
        // 128-byte value whose top bit is set comes back as 129 bytes led by 0x00, while a value
        // starting with 0x00 comes back shorter than 128. A non-hex string throws
        // NumberFormatException here, which this method does not catch.
        BigInteger convert = new BigInteger(EncryptedKey, 16);
        byte tmpbuf[] = convert.toByteArray();
        for(int i = 0; i < 128; i++)
            bytEncryptedKey[i] = 0;

        // Anything beyond 129 bytes cannot be a 128-byte RSA block plus a sign byte.
        if(tmpbuf.length > 129)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.DecryptDESKey() => EncryptedKeyLen is ")).append(
                    tmpbuf.length).toString());
            ErrorCode = -1;
            return false;
        }
        // Right-aligns into the zeroed 128-byte buffer: 127 bytes land at offset 1, restoring the
        // dropped leading zero, and 129 bytes are copied from index 1 to skip the sign byte.
        if(tmpbuf.length <= 128)
            System.arraycopy(tmpbuf, 0, bytEncryptedKey,
                    bytEncryptedKey.length - tmpbuf.length, tmpbuf.length);
        else
            System.arraycopy(tmpbuf, 1, bytEncryptedKey, 0, 128);
        int iReturnCode;
        try
        {
            // R receives the RSA plaintext; nRLen carries the buffer capacity in and the plaintext
            // length out.
            iReturnCode = cadll.Crypt_Rsa_PrivateKeyDec(Common.PRIVATEKEYFILE,
                    Common.PASSWORD, bytEncryptedKey, bytEncryptedKey.length, R, nRLen);
        }
        catch(Exception e)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.DecryptedDESKey => Crypt_Rsa_PrivateKeyDec Exception : ")).append(
                    e.getMessage()).toString());
            ErrorCode = -2;
            return false;
        }
        if(iReturnCode != 0)
        {
            Common.writeLog(
                    "TopPayLink.DecryptedDESKey => Crypt_Rsa_PrivateKeyDec error!");
            ErrorCode = -3;
            return false;
        }
        // inverse_OAEP reads up to byte 127, so anything but a full 128-byte plaintext is
        // rejected.
        if(nRLen[0] != 128)
        {
            ErrorCode = -4;
            return false;
        }
        // On success inverse_OAEP has filled DES_KEY1, DES_KEY2 and IV in place.
        flag = inverse_OAEP(R, DES_KEY1, DES_KEY2, IV);
        if(!flag)
        {
            ErrorCode = -5;
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Hex-decodes the message through SecurityAdmin.Asc2Hex and decrypts it with two-key triple
     * DES in CBC mode under IV; any exception is logged and yields null.
     */
    private String DecryptMessage_DES(String EncryptedMessage, byte DES_KEY1[],
            byte DES_KEY2[], byte IV[])
    {
        DesKey dsk1 = new DesKey(DES_KEY1, false);
        DesKey dsk2 = new DesKey(DES_KEY2, false);
        TripleDes des3 = new TripleDes(dsk1, dsk2);
        try
        {
            byte cipher[] = SecurityAdmin.Asc2Hex(EncryptedMessage);
            byte clear[] = des3.cbc_decrypt(cipher, 0, cipher.length, IV);
            // Bytes become a String with the platform default charset.
            return new String(clear);
        }
        catch(Exception e)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.DecryptMessage_DES() => error: ")).append(
                    e.getMessage()).toString());
        }
        return null;
    }

    /**
     * Writes a header line and then one tab-separated line per fixed-width record to FileName;
     * returns 0 on success or -1 after logging any exception.
     */
    private int ProcessBatch(int count, String records, String FileName)
    {
        try
        {
            // The false flag truncates any existing file rather than appending.
            FileOutputStream fos = new FileOutputStream(FileName, false);
            PrintStream ps = new PrintStream(fos);
            int pos = 0;
            int i = 0;
            ps
                    .println("MerID\t\tOrderNO\t\t\tAmount\t   CurrencyCode TransDate    TransType    PGDate   OrderStatus");
            String orderno = null;
            // count is consumed as the loop counter while i numbers the records; pos is recomputed
            // from i at the top of each pass.
            for(pos = 0; count > 0; count--)
            {
                // Record i starts at i * Common.InfoLength; inside it come merchant id
                // (MERIDLENGTH), order number (ORDERNOLENGTH), amount 12, currency 3, transaction
                // date 8, type 4, status 4 and gateway date 8 characters.
                pos = i * Common.InfoLength;
                String merid = records.substring(pos, pos + Common.MERIDLENGTH);
                pos += Common.MERIDLENGTH;
                orderno = records.substring(pos, pos + Common.ORDERNOLENGTH);
                pos += Common.ORDERNOLENGTH;
                String amount = records.substring(pos, pos + 12);
                pos += 12;
                String currencycode = records.substring(pos, pos + 3);
                pos += 3;
                String transdate = records.substring(pos, pos + 8);
                pos += 8;
                String transtype = records.substring(pos, pos + 4);
                pos += 4;
                // In the record the status comes before the gateway date, but the output line puts
                // the gateway date first to match the header order.
                String orderstatus = records.substring(pos, pos + 4);
                pos += 4;
                String pgdate = records.substring(pos, pos + 8);
                pos += 8;
                // Fields are written exactly as sliced, so amount keeps its zero padding.
                ps.println((new StringBuffer(merid)).append(
                        "\t").append(orderno).append("\t").append(amount)
                        .append("\t").append(currencycode).append("\t").append(
                                transdate).append("\t").append(transtype)
                        .append("\t").append(pgdate).append("\t").append(
                                orderstatus).toString());
                i++;
            }
            // If records is shorter than count records, substring throws, the exception is logged
            // and -1 is returned.
            fos.close();
            ps.close();
            return 0;
        }
        catch(Exception e)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.ProcessBatch() => Exception :")).append(
                    e.getMessage()).toString());
        }
        return -1;
    }

    /**
     * Returns the library's own code unchanged; needs cadll set by a successful initTopPayLink.
     */
    public int finalizeTopPayLink()
    {
        Common.writeLog("TopPayLink=>finalizeTopPayLink()");
        return cadll.Crypt_ClearEnvironment();
    }

    /**
     * Signs UnsignedInfo with the private key file and password from Common and returns the
     * 128-byte signature as exactly 256 upper-case hex digits, or null with ErrorCode -1 to -4.
     */
    public String genSign(String UnsignedInfo)
    {
        ErrorCode = 0;
        // The library writes up to 128 bytes into output, with nLen as capacity in and length out.
        byte output[] = new byte[128];
        int nLen[] = new int[1];
        nLen[0] = 128;
        if(UnsignedInfo == null || UnsignedInfo.length() == 0)
        {
            Common.writeLog(
                    "TopPayLink.genSign() => UnsignedInfo length is zero");
            ErrorCode = -1;
            return null;
        }
        // getBytes uses the platform default charset, so the bytes signed depend on that charset.
        byte input[] = UnsignedInfo.getBytes();
        int iReturnCode;
        try
        {
            // The algorithm selector 3 is the same value verifySign passes to
            // Crypt_Ver_Signature_ByCert.
            iReturnCode = cadll.CA_Crypt_Gen_Signature(3,
                    Common.PRIVATEKEYFILE, Common.PASSWORD, input,
                    input.length, output, nLen);
        }
        catch(Exception e)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.genSign() => Exception : ")).append(e.getMessage()).toString());
            ErrorCode = -2;
            return null;
        }
        if(iReturnCode != 0)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.genSign() => CA_Crypt_Gen_Signature\treturn ")).append(
                    iReturnCode).toString());
            // Logs every argument for diagnosis, with the password masked.
            Common.writeLog((new StringBuffer(
                    "TopPayLink.genSign() => CA_Crypt_Gen_Signature(3,")).append(
                    Common.PRIVATEKEYFILE).append(",").append("******").append(
                    ",").append(new String(input)).append(",").append(
                    input.length).append(",").append(new String(output)).append(
                    ",").append(nLen).toString());
            ErrorCode = -3;
            return null;
        }
        String result = null;
        try
        {
            // Signum 1 reads the bytes as unsigned, so a signature with its top bit set never
            // becomes a negative number.
            BigInteger convert = new BigInteger(1, output);
            result = convert.toString(16);
        }
        catch(Exception e)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.genSign() => convert checkvalue to ASCII error: ")).append(
                    e.getMessage()).toString());
            ErrorCode = -4;
            return null;
        }
        // toString(16) drops leading zeros, so it is left-padded back: a signature starting 0x00
        // 0x1F gives 254 digits and gets two zeros prepended. The query methods reject any result
        // that is not 256 characters long.
        for(; result.length() < 256; result = (new StringBuffer("0")).append(
                result).toString());
        return result.toUpperCase();
    }

    /**
     * Delegates to Common using the initialized library; a null result is flagged with ErrorCode
     * -1.
     */
    public String getCertificate()
    {
        ErrorCode = 0;
        String s = Common.getCertificate(cadll);
        if(s == null)
            ErrorCode = -1;
        return s;
    }

    /**
     * Returns 0 on success, -1 if the library object cannot be created, -2 if settings fail to
     * load and -3 if the library environment fails to start.
     */
    public int initTopPayLink()
    {
        int iReturnCode = 0;
        ErrorCode = 0;
        // The instance is discarded; the constructor is called for its effect on Common's static
        // fields and Common.ErrorCode.
        new Common(TPLInifile);
        if(Common.ErrorCode != 0)
        {
            // Folds Common's code in, e.g. Common.ErrorCode -1 gives ErrorCode -12, while the
            // return value stays -2.
            ErrorCode = -2 + Common.ErrorCode * 10;
            return -2;
        }
        try
        {
            cadll = new java_dll();
        }
        catch(Exception e)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink=>initTopPayLink() Exception : ")).append(
                    e.getMessage()).toString());
            // On this path the return value is -1 and ErrorCode stays at 0.
            return -1;
        }
        if(cadll != null)
            Common.writeLog(
                    "TopPayLink=>initTopPayLink() build classes sucess!");
        try
        {
            // Starts the library environment with the password from Common; finalizeTopPayLink
            // clears it again.
            iReturnCode = cadll.Crypt_InitEnvironment(Common.PASSWORD);
            if(iReturnCode != 0)
            {
                Common.writeLog((new StringBuffer(
                        "TopPayLink=>initTopPayLink() return ")).append(
                        iReturnCode).toString());
                ErrorCode = -3;
                return -3;
            }
        }
        catch(Exception e)
        {
            Common.writeLog(
                    (new StringBuffer(
                            "TopPayLink=>initTopPayLink.Crypt_InitEnvironment Exception:")).append(
                            e.getMessage()).toString()); //异常
            return -3;
        }
        Common.writeLog(
                "TopPayLink=>initTopPayLink Crypt_InitEnvironment() sucess");//初始化项目完成
        return 0;
    }

    /**
     * Queries transactions for a date range and writes them to FileName via ProcessBatch; returns
     * 0 or -1, with ErrorCode telling which step failed.
     */
    public int inqueryBatch(String MerID, String FromDate, String ToDate,
            String CurrencyCode, String TransType, String FileName)
    {
        ErrorCode = 0;
        Common.writeLog("TopPayLink.inqueryBatch => Begin");
        if(MerID == null || FromDate == null || ToDate == null
                || CurrencyCode == null || TransType == null
                || FileName == null)
        {
            Common.writeLog(
                    "TopPayLink.inqueryOrder => input date error!");
            ErrorCode = -1;
            return -1;
        }
        // The merchant id must match the configured Common.MERID ignoring case, and dates,
        // currency and type must have exact lengths.
        if(MerID.length() != Common.MERIDLENGTH
                || !MerID.equalsIgnoreCase(Common.MERID)
                || FromDate.length() != 8 || ToDate.length() != 8
                || CurrencyCode.length() != 3 || TransType.length() != 4
                || FileName.length() == 0)
        {
            Common.writeLog(
                    "TopPayLink.inqueryOrder => input date error!");
            ErrorCode = -1;
            return -1;
        }
        // An equal ToDate passes; only a ToDate that sorts before FromDate as a string is
        // rejected.
        if(ToDate.compareTo(FromDate) < 0)
        {
            Common.writeLog(
                    "TopPayLink.inqueryBatch => input date error!");
            ErrorCode = -1;
            return -1;
        }
        Http connection = new Http(Common.HOSTADDRESS, Common.HOSTPORT,
                Common.HOSTURL);
        // Only this string is signed: function name and fields joined with no separators, in an
        // order that differs from the request parameters below.
        String UnsignedInfo = (new StringBuffer("InqueryBatch")).append(MerID).append(
                FromDate).append(ToDate).append(CurrencyCode).append(TransType).toString();
        String CheckValue = genSign(UnsignedInfo);
        if(CheckValue == null || CheckValue.length() != 256)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.inqueryStat => genSign error!\r\n")).append(ErrorDescription).toString());
            // Keeps genSign's code visible, e.g. -3 becomes -103.
            ErrorCode = -100 + ErrorCode;
            return -1;
        }
        String Request;
        Request = (new StringBuffer("Function=InqueryBatch&MerID=")).append(
                MerID).append("&FromDate=").append(FromDate).append("&ToDate=").append(
                ToDate).toString();
        Request = (new StringBuffer(Request)).append(
                "&TransType=").append(TransType).append("&CurrencyCode=").append(
                CurrencyCode).toString();
        String EncodedCert = getCertificate();
        if(EncodedCert == null)
        {
            ErrorCode = -5;
            return -1;
        }
        // Escapes the certificate text so its characters cannot break the form body; this
        // single-argument form uses the platform default encoding.
        EncodedCert = URLEncoder.encode(EncodedCert);
        Request = (new StringBuffer(Request)).append(
                "&Cert=").append(EncodedCert).append("&CheckValue=").append(
                CheckValue).toString();
        String Response = connection.sendRequest("POST", Request);
        if(Response == null)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.inqueryBatch => get server response error!\r\n")).append(ErrorDescription).toString());
            ErrorCode = -2;
            return -1;
        }
        String EncryptedMessage = Common.getValue(Response, "EncryptedMessage");
        if(EncryptedMessage == null)
        {
            ErrorCode = -3;
            Common.writeLog(
                    "TopPayLink.inqueryOrder => EncryptedMessage==null");
            return -1;
        }
        // EncryptedKey may be null, which verifyAuthToken treats as an unencrypted reply.
        String EncryptedKey = Common.getValue(Response, "EncryptedKey");
        String Cert = Common.getValue(Response, "Cert");
        // CheckValue is reused to hold the server's signature over the reply.
        CheckValue = Common.getValue(Response, "CheckValue");
        if(Cert == null || CheckValue == null)
        {
            ErrorCode = -3;
            Common.writeLog((new StringBuffer(
                    "TopPayLink.inqueryOrder => Cert = ")).append(Cert).append(
                    " CheckValue = ").append(CheckValue).toString());
            return -1;
        }
        // The server certificate is checked here before the reply, and verifySign checks it again.
        int iResult = verifyCertificate(Cert);
        if(iResult != 0)
        {
            ErrorCode = -4;
            Common.writeLog(
                    "TopPayLink.inqueryOrder => verifyCertificate fail ");
            return -1;
        }
        String result = verifyAuthToken(EncryptedMessage, EncryptedKey,
                CheckValue, Cert);
        if(result == null)
            return -1;
        // A reply starting with F is a failure: its first four characters are read as hex into
        // ErrorCode, e.g. "F001" gives 61441.
        if(result.charAt(0) == 'F')
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.inqueryBatch => server return :")).append(
                    result).toString());
            ErrorCode = Integer.parseInt(result.substring(0, 4), 16);
            return -1;
        }
        // Otherwise the first four characters are a decimal record count, e.g. "0003" must be
        // followed by exactly 3 * Common.InfoLength characters.
        int count = Integer.parseInt(result.substring(0, 4).trim());
        if(count * Common.InfoLength != result.length() - 4)
        {
            Common.writeLog(
                    "TopPayLink.inqueryBatch => server return query result error!");
            // ErrorCode still holds verifyAuthToken's value here, so this gives -1000 after an
            // encrypted reply or -1030 after an unencrypted one.
            ErrorCode = -1000 + ErrorCode;
            return -1;
        }
        // substring(4) strips the count so ProcessBatch sees records only.
        int flag = ProcessBatch(count, result.substring(4), FileName);
        if(flag != 0)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.inqueryBatch => ProcessBatch error!\r\n!")).append(
                    ErrorDescription).toString());
            ErrorCode = -3;
            return -1;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Queries one order and returns the verified clear text of the reply, or null with ErrorCode
     * set.
     */
    public String inqueryOrder(String MerID, String OrderNO, String Amount,
            String CurrencyCode, String TransDate, String TransType)
    {
        ErrorCode = 0;
        if(MerID == null || OrderNO == null || Amount == null
                || CurrencyCode == null || TransDate == null
                || TransType == null)
        {
            Common.writeLog(
                    "TopPayLink.inqueryOrder => input date error!");
            ErrorCode = -1;
            return null;
        }
        // OrderNO length is not checked, while Amount may be at most 12 characters.
        if(MerID.length() != Common.MERIDLENGTH
                || !MerID.equalsIgnoreCase(Common.MERID)
                || Amount.length() > 12 || CurrencyCode.length() != 3
                || TransType.length() != 4 || TransDate.length() != 8)
        {
            Common.writeLog(
                    "TopPayLink.inqueryOrder => input date error!");
            ErrorCode = -1;
            return null;
        }
        // Left-pads the amount to 12 digits, e.g. "1500" becomes "000000001500"; the padded form
        // goes into both the signed text and the request.
        for(; Amount.length() < 12; Amount = (new StringBuffer("0")).append(
                Amount).toString());
        Http connection = new Http(Common.HOSTADDRESS, Common.HOSTPORT,
                Common.HOSTURL);
        String UnsignedInfo = (new StringBuffer("InqueryOrder")).append(
                MerID).append(OrderNO).append(Amount).append(CurrencyCode).append(
                TransDate).append(TransType).toString();
        String CheckValue = genSign(UnsignedInfo);
        if(CheckValue == null || CheckValue.length() != 256)
        {
            ErrorCode = -100 + ErrorCode;
            return null;
        }
        String Request = (new StringBuffer("Function=InqueryOrder&MerID=")).append(
                MerID).append("&OrderNo=").append(OrderNO).append("&TransDate=").append(
                TransDate).toString();
        Request = (new StringBuffer(Request)).append(
                "&TransType=").append(TransType).append("&Amount=").append(
                Amount).append("&CurrencyCode=").append(CurrencyCode).toString();
        String EncodedCert = getCertificate();
        if(EncodedCert == null)
        {
            ErrorCode = -5;
            return null;
        }
        EncodedCert = URLEncoder.encode(EncodedCert);
        Request = (new StringBuffer(Request)).append(
                "&Cert=").append(EncodedCert).append("&CheckValue=").append(
                CheckValue).toString();
        String Response = connection.sendRequest("POST", Request);
        if(Response == null)
        {
            ErrorCode = -2;
            return null;
        }
        String EncryptedMessage = Common.getValue(Response, "EncryptedMessage");
        if(EncryptedMessage == null)
        {
            ErrorCode = -3;
            Common.writeLog(
                    "TopPayLink.inqueryOrder => EncryptedMessage==null");
            return null;
        }
        String EncryptedKey = Common.getValue(Response, "EncryptedKey");
        String Cert = Common.getValue(Response, "Cert");
        CheckValue = Common.getValue(Response, "CheckValue");
        if(Cert == null || CheckValue == null)
        {
            ErrorCode = -3;
            Common.writeLog((new StringBuffer(
                    "TopPayLink.inqueryOrder => Cert = ")).append(Cert).append(
                    " CheckValue = ").append(CheckValue).toString());
            return null;
        }
        int iResult = verifyCertificate(Cert);
        if(iResult != 0)
        {
            ErrorCode = -4;
            Common.writeLog(
                    "TopPayLink.inqueryOrder => verifyCertificate fail ");
            return null;
        }
        String OrderStatus = verifyAuthToken(EncryptedMessage, EncryptedKey,
                CheckValue, Cert);
        if(OrderStatus == null)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.inqueryOrder => verifyAuthToken return null!\r\n")).append(
                    ErrorDescription).toString());
            // Adds verifyAuthToken's code, e.g. a decryption failure of -20 becomes -1020.
            ErrorCode = -1000 + ErrorCode;
            return null;
        }
        else
        {
            return OrderStatus;
        }
    }

    /**
     * Same flow as inqueryBatch, but returns the verified reply text with the range totals instead
     * of writing a file; null means failure.
     */
    public String inqueryStat(String MerID, String FromDate, String ToDate,
            String CurrencyCode, String TransType)
    {
        ErrorCode = 0;
        if(MerID == null || FromDate == null || ToDate == null
                || CurrencyCode == null || TransType == null)
        {
            Common.writeLog(
                    "TopPayLink.inqueryOrder => input date error!");
            ErrorCode = -1;
            return null;
        }
        if(MerID.length() != Common.MERIDLENGTH
                || !MerID.equalsIgnoreCase(Common.MERID)
                || FromDate.length() != 8 || ToDate.length() != 8
                || CurrencyCode.length() != 3 || TransType.length() != 4)
        {
            Common.writeLog(
                    "TopPayLink.inqueryOrder => input date error!");
            ErrorCode = -1;
            return null;
        }
        if(ToDate.compareTo(FromDate) < 0)
        {
            Common.writeLog(
                    "TopPayLink.inqueryStat => input date error!");
            ErrorCode = -1;
            return null;
        }
        Http connection = new Http(Common.HOSTADDRESS, Common.HOSTPORT,
                Common.HOSTURL);
        String UnsignedInfo = (new StringBuffer("InqueryStat")).append(MerID).append(
                FromDate).append(ToDate).append(CurrencyCode).append(TransType).toString();
        String CheckValue = genSign(UnsignedInfo);
        if(CheckValue == null || CheckValue.length() != 256)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.inqueryStat => genSign error!\r\n")).append(ErrorDescription).toString());
            ErrorCode = -100 + ErrorCode;
            return null;
        }
        String Request = (new StringBuffer("Function=InqueryStat&MerID=")).append(
                MerID).append("&FromDate=").append(FromDate).append("&ToDate=").append(
                ToDate).toString();
        Request = (new StringBuffer(Request)).append(
                "&TransType=").append(TransType).append("&CurrencyCode=").append(
                CurrencyCode).toString();
        String EncodedCert = getCertificate();
        if(EncodedCert == null)
        {
            ErrorCode = -5;
            return null;
        }
        EncodedCert = URLEncoder.encode(EncodedCert);
        Request = (new StringBuffer(Request)).append(
                "&Cert=").append(EncodedCert).append("&CheckValue=").append(
                CheckValue).toString();
        String Response = connection.sendRequest("POST", Request);
        if(Response == null)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.inqueryStat => get server response error!\r\n")).append(ErrorDescription).toString());
            ErrorCode = -2;
            return null;
        }
        String EncryptedMessage = Common.getValue(Response, "EncryptedMessage");
        if(EncryptedMessage == null)
        {
            ErrorCode = -3;
            Common.writeLog(
                    "TopPayLink.inqueryOrder => EncryptedMessage==null");
            return null;
        }
        String EncryptedKey = Common.getValue(Response, "EncryptedKey");
        String Cert = Common.getValue(Response, "Cert");
        CheckValue = Common.getValue(Response, "CheckValue");
        if(Cert == null || CheckValue == null)
        {
            ErrorCode = -3;
            Common.writeLog((new StringBuffer(
                    "TopPayLink.inqueryOrder => Cert = ")).append(Cert).append(
                    " CheckValue = ").append(CheckValue).toString());
            return null;
        }
        int iResult = verifyCertificate(Cert);
        if(iResult != 0)
        {
            ErrorCode = -4;
            Common.writeLog(
                    "TopPayLink.inqueryOrder => verifyCertificate fail ");
            return null;
        }
        String CountandAmount = verifyAuthToken(EncryptedMessage,
                EncryptedKey, CheckValue, Cert);
        if(CountandAmount == null)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.inqueryStat => verifyAuthToken error!\r\n")).append(ErrorDescription).toString());
            // The null result is still returned below, after ErrorCode is set.
            ErrorCode = -1000 + ErrorCode;
        }
        return CountandAmount;
    }

    // Checks the block header and marker bytes, then extracts the two DES keys and the IV
    private boolean inverse_OAEP(byte R[], byte DES_KEY1[], byte DES_KEY2[],
            byte IV[])
    {
        // A fixed 12-byte marker compared byte for byte with R[10] to R[21].
        byte SecureString[] = "SahbicLdeeif".getBytes();
        try
        {
            // The block must begin with the bytes 0x00 and 0x02; any mismatch here or in the
            // marker returns false, which DecryptDESKey reports as -5.
            if(R[0] != 0)
                return false;
            if(R[1] != 2)
                return false;
            byte tmpBuf[] = new byte[12];
            System.arraycopy(R, 10, tmpBuf, 0, 12);
            for(int i = 0; i < 12; i++)
                if(SecureString[i] != tmpBuf[i])
                    return false;

            // The keys and IV occupy the last 24 bytes of the 128-byte block: bytes 104 to 111,
            // 112 to 119 and 120 to 127.
            System.arraycopy(R, 104, DES_KEY1, 0, 8);
            System.arraycopy(R, 112, DES_KEY2, 0, 8);
            System.arraycopy(R, 120, IV, 0, 8);
        }
        catch(Exception e)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.inverse_OAEP() => error: ")).append(e.getMessage()).toString());
            return false;
        }
        return true;
    }

    /**
     * Returns the reply text once its signature verifies under Cert, decrypting it first when an
     * EncryptedKey is present; null means failure.
     */
    public String verifyAuthToken(String EncryptedMessage, String EncryptedKey,
            String CheckValue, String Cert)
    {
        ErrorCode = 0;
        byte DES_KEY1[] = new byte[8];
        byte DES_KEY2[] = new byte[8];
        byte IV[] = new byte[8];
        // With no key the message is taken as plain text and its signature checked directly.
        if(EncryptedKey == null)
        {
            Common.writeLog(
                    "TopPayLink.verifyAuthToken() => EncryptedKey==null");
            Common.writeLog((new StringBuffer(
                    "TopPayLink.verifyAuthToken() => EncryptedMessage is ")).append(
                    EncryptedMessage).toString());
            if(!verifySign(EncryptedMessage, CheckValue, Cert))
            {
                Common.writeLog(
                        "TopPayLink.verifyAuthToken() => verifySign return false");
                // Keeps verifySign's code, e.g. -20 becomes -120.
                ErrorCode = -100 + ErrorCode;
                return null;
            }
            // Success on the unencrypted path still leaves ErrorCode at -30, which marks that path
            // to callers.
            ErrorCode = -30;
            return EncryptedMessage;
        }
        boolean flag = DecryptDESKey(EncryptedKey, DES_KEY1, DES_KEY2, IV);
        if(!flag)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.verifyAuthToken() => DecryptDESKey() return ")).append(
                    flag).toString());
            // DecryptDESKey's codes -1 to -5 become -11 to -15.
            ErrorCode = -10 + ErrorCode;
            return null;
        }
        String clearText = DecryptMessage_DES(EncryptedMessage, DES_KEY1,
                DES_KEY2, IV);
        if(clearText == null)
        {
            Common.writeLog(
                    "TopPayLink.verifyAuthToken() => DecryptMessage_DES() return null");
            ErrorCode = -20;
            return null;
        }
        // The signature is checked over the decrypted clear text, not over the hex ciphertext.
        flag = verifySign(clearText, CheckValue, Cert);
        if(flag)
        {
            return clearText;
        }
        else
        {
            Common.writeLog(
                    "TopPayLink.verifyAuthToken() => verifySign return false");
            ErrorCode = -100 + ErrorCode;
            return null;
        }
    }

    /**
     * Returns 0 when the certificate passes every check, -1 for a local check failure, or the
     * library's nonzero code from Ca_Very_Cert.
     */
    public int verifyCertificate(String Cert)
    {
        ErrorCode = 0;
        byte Cert_Der[] = new byte[Common.CERTIFICATELENGTH];
        int lCertDerLen[] = new int[1];
        lCertDerLen[0] = Common.CERTIFICATELENGTH;
        // Key usage 5 and certificate type 0 are passed unchanged to Ca_Very_Cert.
        int nKeyUsage = 5;
        int nCertType = 0;
        if(Cert.length() <= 0)
        {
            Common.writeLog(
                    "TopPayLink.verifyCertficate() => Cert.length() is 0");
            ErrorCode = -1;
            return -1;
        }
        int iReturnCode;
        try
        {
            // Converts the PEM text into DER in a buffer of Common.CERTIFICATELENGTH bytes;
            // lCertDerLen comes back with the real length.
            iReturnCode = cadll.PEM2DER_data_format(Cert.getBytes(),
                    Cert.getBytes().length, Cert_Der, lCertDerLen);
            if(iReturnCode != 0)
            {
                Common.writeLog((new StringBuffer(
                        "TopPayLink.verifyCertificate() => cadll.PEM2DER_data_format return ")).append(
                        iReturnCode).toString());
                ErrorCode = -2;
                return -1;
            }
        }
        catch(Exception e)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.verifyCertificate() => Exception : ")).append(e.getMessage()).toString());
            ErrorCode = -3;
            return -1;
        }
        byte sRootCertificate[] = Common.getRootCertificate(cadll);
        if(sRootCertificate == null)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.verifyCertficate() => Common.getRootCertificate return ")).append(
                    iReturnCode).toString());
            ErrorCode = -4;
            return -1;
        }
        // The current date is passed to the library for the validity check.
        String sCurrentDate = Common.getCommonCurrentDate();
        byte sCRL[] = Common.getCRL(cadll);
        if(sCRL == null || sCRL.length <= 0)
        {
            Common.writeLog(
                    "TopPayLink.verifyCertificate() => Common.getCRL:sCRL==null||sCRL.length<=0");
            ErrorCode = -5;
            return -1;
        }
        // Reads an identifier out of the DER certificate, which must match the configured
        // Common.PGID.
        String pgid = Common.getIDFromCert(Cert_Der, lCertDerLen[0], cadll);
        if(pgid == null)
        {
            Common.writeLog(
                    "TopPayLink.verifyCertificate() => Common.getIDFromCert() pgid==null");
            ErrorCode = -6;
            return -1;
        }
        // Both sides are trimmed before comparing; a mismatch returns -1 with ErrorCode left at 0.
        iReturnCode = Common.PGID.trim().compareTo(pgid.trim());
        if(iReturnCode != 0)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.verifyCertificate() => Common.PGID is ")).append(
                    Common.PGID).append(" pgid is ").append(pgid).toString());
            return -1;
        }
        try
        {
            // The library checks the certificate against the root certificate, the revocation list
            // and the date.
            iReturnCode = cadll.Ca_Very_Cert(sRootCertificate,
                    sRootCertificate.length, Cert_Der, lCertDerLen[0], sCRL,
                    sCRL.length, sCurrentDate, nKeyUsage, nCertType);
        }
        catch(Exception e)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.verfiyCertificate() => Exception : ")).append(e.getMessage()).toString());
            ErrorCode = -7;
            return -1;
        }
        // Logs the input sizes and the revocation list in hex for diagnosis, then returns the
        // library code as is.
        if(iReturnCode != 0)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.verifyCertificate() => return ")).append(
                    iReturnCode).toString());
            Common.writeLog((new StringBuffer(
                    "TopPayLink.verifyCertificate() => RootCertificate len is ")).append(
                    sRootCertificate.length).toString());
            Common.writeLog((new StringBuffer(
                    "TopPayLink.verifyCertificate() => Certificate len is ")).append(
                    lCertDerLen[0]).toString());
            Common.writeLog((new StringBuffer(
                    "TopPayLink.verifyCertificate() => crl is ")).append(
                    (new BigInteger(1, sCRL)).toString(16)).toString());
            Common.writeLog((new StringBuffer(
                    "TopPayLink.verifyCertificate() => crl len is ")).append(
                    sCRL.length).toString());
            ErrorCode = -8;
        }
        return iReturnCode;
    }

    /**
     * Verifies that CheckValue, a hex signature, matches UnsignedInfo under the public key in
     * Cert, after checking Cert itself; any failure returns false with ErrorCode set.
     */
    public boolean verifySign(String UnsignedInfo, String CheckValue,
            String Cert)
    {
        ErrorCode = 0;
        byte tmpbuf[] = new byte[128];
        byte sCertDer[] = new byte[Common.CERTIFICATELENGTH];
        int nCertDerLen[] = new int[1];
        nCertDerLen[0] = Common.CERTIFICATELENGTH;
        if(Cert == null || Cert.length() == 0 || UnsignedInfo == null
                || UnsignedInfo.length() == 0 || CheckValue == null
                || CheckValue.length() == 0)
        {
            Common.writeLog(
                    "TopPayLink.verifySign() => Input Data error!");
            ErrorCode = -1;
            return false;
        }
        try
        {
            // Same 128-byte normalisation as DecryptDESKey: 129 bytes drop the sign byte and
            // shorter arrays are right-aligned, e.g. 127 bytes go to offset 1. More than 129 bytes
            // makes the copy throw, ending in -21.
            BigInteger convert = new BigInteger(CheckValue, 16);
            byte checkvalue[] = convert.toByteArray();
            for(int i = 0; i < 128; i++)
                tmpbuf[i] = 0;

            if(checkvalue.length == 129)
                System.arraycopy(checkvalue, 1, tmpbuf, 0, 128);
            else
                System.arraycopy(checkvalue, 0, tmpbuf, 128 - checkvalue.length, checkvalue.length);
            int nCertLen = Cert.getBytes().length;
            // DER form of the certificate is what Crypt_Ver_Signature_ByCert takes.
            int iReturnCode = cadll.PEM2DER_data_format(Cert.getBytes(),
                    nCertLen, sCertDer, nCertDerLen);
            if(iReturnCode != 0)
            {
                Common.writeLog(
                        "TopPayLink.verifySign() => PEM2DER_data_format Error!");
                ErrorCode = -2;
                return false;
            }
            // Adds verifyCertificate's code, e.g. a rejected chain with -8 gives -18.
            iReturnCode = verifyCertificate(Cert);
            if(iReturnCode != 0)
            {
                Common.writeLog(
                        "TopPayLink.verifySign() => verifyCertficate Error!");
                ErrorCode = -10 + ErrorCode;
                return false;
            }
            // Uses selector 3 and a fixed 128-byte signature, matching genSign.
            iReturnCode = cadll.Crypt_Ver_Signature_ByCert(3, sCertDer,
                    nCertDerLen[0], UnsignedInfo.getBytes(),
                    UnsignedInfo.getBytes().length, tmpbuf, 128);
            if(iReturnCode != 0)
            {
                Common.writeLog(
                        "TopPayLink.verifySign() => Crypt_Ver_Signature_ByCert Error!");
                ErrorCode = -20;
                return false;
            }
            else
            {
                return true;
            }
        }
        catch(Exception e)
        {
            Common.writeLog((new StringBuffer(
                    "TopPayLink.verifySign() => Exception: ")).append(
                    e.getMessage()).toString());
            // Any exception, including a CheckValue that is not hex, ends here with ErrorCode -21.
            ErrorCode = -21;
        }
        return false;
    }
}
