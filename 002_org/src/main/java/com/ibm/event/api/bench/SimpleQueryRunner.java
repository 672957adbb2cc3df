/*
 * Runs one query against a server and prints only the first reply message its cursor returns. Host
 * and query are fixed locals; only the port can be changed from the command line, and that same
 * port is also passed to runQuery. Any throwable prints a stack trace and exits with status 1.
 */
package com.ibm.event.api.bench;

import com.ibm.event.api.proto.Message;
import com.ibm.event.api.Client;
import com.ibm.event.api.ConnectionConfig;
import com.ibm.event.api.Cursor;
import com.ibm.event.api.Query;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;

public class SimpleQueryRunner {
  public static void main(String[] args) {
    Client client = null;
    try {
      String query = "";
      String host = "";
      int port = 10001;

        Options options = new Options();
        options.addOption("", true, "");
        final CommandLineParser cliParser = new BasicParser();
        final CommandLine cli = cliParser.parse(options, args);
        cli.getArgs();
        String portValue = cli.getOptionValue("");
        // The value is read before the check, but it is parsed only when 'p' is present; otherwise
        // the default 10001 is used.
        port = cli.hasOption('p') ? Integer.parseInt(portValue) : 10001;

      client = Client.connect(new ConnectionConfig(host, port));
      Query q = client.runQuery(query, port);
      Cursor c = q.getCursor();
      Message reply = c.next();
      System.out.println(reply);
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    } finally {
      if (client != null) {
        client.disconnect();
      }
    }
    System.out.println("");
  }
}
