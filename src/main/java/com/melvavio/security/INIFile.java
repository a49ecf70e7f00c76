/*
 * Looks up one key within one bracketed section of an INI-style text file. Each getValue call
 * reopens the file and scans it from the start, so edits are seen on the next call. A missing
 * file, section or key gives null.
 */
package com.melvavio.security;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class INIFile
{
    private String  FileName;

    public INIFile(String filename)
    {
        FileName = filename;
    }

    public String getValue(String Section, String key)
    {
        int pos = -1;
        String newline;
        String value;
        BufferedReader br = null;

        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(FileName)));
        }
        catch (FileNotFoundException e)
        {
        	Common.writeLog("INIFile error:" + e.getMessage());
            return null;
        }
        try
        {
    	    while ((newline = br.readLine()) != null)
            {
                // A section matches when "[Section]" appears anywhere on the line, compared
                // case-sensitively.
                pos = newline.indexOf("[" + Section + "]");
                if (pos != -1) break;
            }
            if ( pos == -1 )
            {
                br.close();
            	Common.writeLog("INIFile.getValue => can't find the section:" + Section);
                return null;
            }

            while ((newline = br.readLine()) != null)
            {
                // Any line holding both brackets is taken as the next section header, so the key
                // was not found.
                if (newline.indexOf("[") >= 0 && newline.indexOf("]") >= 0)
                {
                    br.close();
                    return  null;
                }

                if (newline.length() > 0 && newline.charAt(0) != '#')
                {

                    // The match is case-insensitive and needs the key followed directly by '=',
                    // with no letter or digit before it. For example, "Port=9191 # main" yields
                    // "9191", while "Port = 9191" does not match.
                    value = Common.getValue(newline, key);
                    if (value == null) continue;

                        br.close();
                        return value;
                }
            }

            br.close();
        }
        catch (IOException e)
        {
        	Common.writeLog("INIFile error:" + e.getMessage());
        }

        br = null;
        return null;
    }

}
