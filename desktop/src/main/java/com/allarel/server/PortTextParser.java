/*
 * Keeps an in-memory list of firewall port definitions read from the file that ServerConfig names,
 * in a "name port/protocol aliases #comment" line format, and writes it back. getPorts creates the
 * list on first call and fills it through init; addPort appends, contains checks membership, and
 * save rewrites the file from the saved header comments and the list. getPorts must run before
 * contains or addPort, because _ports stays null until then.
 */
package com.allarel.server;

import com.allarel.web.common.FWPort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class PortTextParser
{
  static Log _logger = LogFactory.getLog(PortTextParser.class);
  /**
   * Holds the file's "#" lines in read order; save writes them back at the top of the file.
   */
  private static String _comments = "";
  private static List<FWPort> _ports;
  
  private static void init()
  {
    try {
      BufferedReader r = new BufferedReader(new FileReader(ServerConfig.getInstance().getPortsDefFile()));
      String line;
      while((line = r.readLine()) != null)
      {
        if(line.trim().length() > 0)
        {
          line = line.replaceAll("^\\s+", "").replaceAll("\\s+$", ""); // Trim
          if(line.startsWith("#"))
          {
            _comments += line + "\n";
            continue;
          }
    		// The character class also contains commas, so commas collapse into single spaces:
    		// "80/tcp,http" splits into two fields.
    		line = line.replaceAll("[\\s,\\r,\\t]+", " ");
    		String[] fields = line.split("\\s");
    		// Only lines whose second field is digits, a slash, then non-blank text become ports:
    		// "http 80/tcp www #Web" gives name http, port 80, protocol TCP, aliases " www" and
    		// comment "Web"; other lines are dropped.
    		if(fields.length >= 2 && fields[1].matches("^\\d+/{1}[^\\s]+"))
    		{
    		  FWPort fwPort = new FWPort();
    		  fwPort.setName(fields[0]);
    		  // A digit run too long for an int throws NumberFormatException, which the
    		  // IOException handlers do not catch, so it leaves init and getPorts.
    		  fwPort.setPort(Integer.parseInt(fields[1].split("/")[0]));
    		  fwPort.setProtocal(fields[1].split("/")[1].toUpperCase());
    		  fwPort.setAction(-1);
    		  String aliases = "";
    		  String comment = "";
    		  for(int i = 2; i < fields.length; i++)
    		  {
    			if(fields[i].startsWith("#"))
    			{
    			  // The comment is everything after the first "#" in the normalized line, so its
    			  // inner whitespace has already been collapsed to single spaces.
    			  comment = line.substring(line.indexOf("#") + 1);
    			  break;
    			} else
    			{
    			  aliases += " " + fields[i];
    			}
    		  }
    		  fwPort.setAliases(aliases);
    		  fwPort.setPortDescription(comment);
    		  _ports.add(fwPort);
    		}
          }
        } // End of while
        r.close();
      } catch (FileNotFoundException e) {
        _logger.error("File not found", e);
      } catch (IOException e) {
        _logger.error("IO error", e);
      }
  }

  /**
   * Not synchronized, and membership follows FWPort's equals.
   */
  public static boolean contains(FWPort port) { return _ports.contains(port); }
  
  public static synchronized void addPort(FWPort port)
  {
    if(port != null) _ports.add(port);
  }
  
  /**
   * Overwrites the file with aligned columns.
   */
  public static synchronized void save()
  {
    String file = ServerConfig.getInstance().getPortsDefFile();
    try {
      BufferedWriter w = new BufferedWriter(new FileWriter(file));
      if(_comments != null) { w.write(_comments); w.write("\n"); }
      for(FWPort port: _ports)
      {
        if(port.getName() == null || port.getName().trim().length() == 0 ||
          port.getProtocal() == null || port.getProtocal().trim().length() == 0)
          continue; // error record
        int nLen = port.getName().length();
        int ppLen = (port.getPort() + "/" + port.getProtocal()).length();
        String line;
        // Pads so the port/protocol text ends at column 25: name "http" (4) with "80/TCP" (6)
        // gives ed 15 and 14 spacer spaces, so 4 + 1 + 14 + 6 = 25.
        if(nLen + ppLen < 25)
        {
          int ed = 25 - nLen - ppLen;
          String spacer = "";
          for(int i = 1; i < ed; i++) spacer += " ";
          line = port.getName() + " " + spacer + port.getPort() + "/" + port.getProtocal();
        }else
          line = port.getName() + " " + port.getPort() + "/" + port.getProtocal();
        boolean hasAliases = false;
        if(port.getAliases() != null && port.getAliases().length() > 0)
        {
          line += "    " + port.getAliases();
          hasAliases = true;
        }
        if(port.getPortDescription() != null && port.getPortDescription().length() > 0)
        {
          if(hasAliases)
          {
            // When the aliases are 23 characters or longer, the description follows after a single space.
            if(port.getAliases().length() < 23)
            {
              String spacer = "";
              // Adds 22 minus the alias length in spaces, which with the space before it puts "#"
              // 23 characters after the alias text begins: " www" (4) gets 18 spaces.
              for(int i = 1; i < 23 - port.getAliases().length(); i++)
                spacer += " ";
              line += " " + spacer + "#" + port.getPortDescription();
            } else
              line += " #" + port.getPortDescription();
          }else
          {
            line += "                           #" + port.getPortDescription();
          }
        }
        w.write(line + "\n");
      }
      w.close();
    }catch(IOException e)
    {
      _logger.error("Save error", e);
    }
  }// End of Member
  
  /**
   * Returns the live list, so changes made by callers are what save writes; if the file is missing
   * or unreadable the list stays empty and later calls do not retry, since _ports is then
   * non-null.
   */
  public static synchronized List<FWPort> getPorts()
  {
    if(_ports == null) {
      _ports = new ArrayList<FWPort>();
      init();
    }
    return _ports;
  }

}// End of Class
