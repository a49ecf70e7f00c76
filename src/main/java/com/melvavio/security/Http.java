/*
 * Sends one HTTP/1.1 request over a raw socket and returns the whole reply as text. The
 * constructor only stores host, port and script path. sendRequest checks the method, opens a
 * socket that uses Common.TCPTimeOut as its read timeout, writes the text from buildHttpCommand,
 * and reads until the server closes the stream. Failures are logged through Common.writeLog and
 * returned as null.
 */
package com.melvavio.security;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

public class Http
{
	private String host;
	private String port;
	private String cgifile;
	private Socket con;
	
	public static final String POST = "POST";
	public static final String GET = "GET";

	public Http(String Host, String Port, String CGIFile)
	{
		host = Host;
		port = Port;
		cgifile = CGIFile;
	}

	/**
	 * POST sends Request as a form-encoded body after the blank line. Any other method is sent as
	 * GET, with Request appended unencoded to the path after '?'.
	 */
	private String buildHttpCommand(String Method, String Request)
	{
		if ( Method.equalsIgnoreCase(POST))
		{
			StringBuffer HttpCommand = new StringBuffer("POST "
					+ cgifile + " " + Common.HttpVersion + "\r\n");
			HttpCommand.append("Accept-Language: zh-cn\r\n");
			HttpCommand.append("Content-Type: application/x-www-form-urlencoded\r\n");
			HttpCommand.append("Host: " + host + "\r\n"
					+ "Port: " + port + "\r\n"
					+ "Content-Length: "
					+ Integer.toString(Request.length()) + "\r\n");
			HttpCommand.append("Pragma: No-Cache\r\n\r\n" + Request);

			return HttpCommand.toString();
		} 
		else
		{
			StringBuffer HttpCommand = new StringBuffer("GET " + cgifile + "?"
					+ Request + " ");
			HttpCommand.append(Common.HttpVersion
					+ "\r\nAccept-Language: zh-cn\r\n");
			HttpCommand.append("Host: " + host + "\r\n\r\n");

			return HttpCommand.toString();
		}
	}

	/**
	 * Returns every reply line, including the status line and headers. Each line ends in \n
	 * because readLine drops the original breaks. Returns null for a method other than GET or
	 * POST, or for any socket or I/O error.
	 */
	public String sendRequest(String Method, String Request)
	{
		String HttpCommand;
		BufferedReader socketIn = null;
		BufferedWriter socketOut = null;
		StringBuffer ReplyString = new StringBuffer();
		String NextLine;

		if ( ! (Method.equalsIgnoreCase(GET) ||Method.equalsIgnoreCase(POST)) )
		{
			Common.writeLog("Http.sendRequest() => http Method:" + Method
					+ " error!");
			return null;
		}

		if (Method == null || Method.length() == 0)
		{
			Common.writeLog("Http.sendRequest() => http Request:"+ Request+ " error!");
			return null;
		}

		try 
		{ 
			con = new Socket(InetAddress.getByName(host), Integer.parseInt(port));
			
			if( con == null )
			{
				Common.writeLog( "Http.sendRequest() => socket is null" );
				return null;
			}
			// TCPTimeOut is in seconds, so a value of 20 gives a 20000 ms read timeout. A stalled
			// read throws, and the method returns null.
			con.setSoTimeout(Common.TCPTimeOut * 1000);
			socketOut = new BufferedWriter(new OutputStreamWriter(con.getOutputStream()));
			socketIn = new BufferedReader(new InputStreamReader(con.getInputStream()));

			HttpCommand = buildHttpCommand(Method, Request);

				try
				{
					socketOut.write(HttpCommand, 0, HttpCommand.length());
					socketOut.flush();
				
					
					// The loop ends only when the server closes the connection. No Connection
					// header is sent, so a server that keeps the connection open makes the read
					// run into the timeout.
					while ((NextLine = socketIn.readLine()) != null)
						ReplyString.append(NextLine + "\n");
				} 
				catch (Exception e) 
				{
					Common.writeLog("Http.sendRequest() => get response error!"
					+ e.getMessage());
					Common.writeLog("Http.sendRequest() => server return:!"
						+ ReplyString.toString());
					return null;
				} 
				finally 
				{
					con.close();	
					socketOut.close();
					socketIn.close();

				}
				return ReplyString.toString();
		} 
		catch (Exception e) 
		{
			Common.writeLog("Http.sendRequest() => error " + e.getMessage());
			return null;
		}
	}
}
