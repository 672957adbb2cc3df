/*
 * Connects to a query server, submits each command-line query in turn, and prints every message
 * its cursor yields. main turns the parsed options into a host and port, supplies one default
 * query when no positional arguments remain, and takes each query either as literal text or from a
 * file read as US-ASCII. For a query reply, main prints its metadata, and describe renders the
 * payload by sizing a StringBuilder and passing it to appendHexDump. The client is disconnected in
 * the finally block, and any uncaught throwable prints its stack trace and exits with status 1.
 */
package com.ibm.event.api.bench;

import com.ibm.event.api.proto.Message;
import com.ibm.event.api.proto.ReplyData;
import com.ibm.event.api.proto.MessageType;
import com.ibm.event.api.Client;
import com.ibm.event.api.Query;
import com.ibm.event.api.Cursor;
import com.ibm.event.api.ConnectionConfig;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.testng.annotations.Test;

/**
 * A simple utility to send queries to a given host.
 *
 */
public class QueryDemo {
  /**
   * Writes two lines for the buffer: the first from formatting each byte, the second from its
   * printable characters; both loops use absolute get(int), which leaves the position unchanged.
   */
  public static void appendHexDump(
      final StringBuilder sb, final ByteBuffer b) {
    final int pos = b.position();
    for (int i = 0; i < b.remaining(); ++i) {
      Byte single = b.get(i);
      sb.append(String.format("", single));
    }
    sb.append("\n");

    // go back to original position and output the characters.
    b.position(pos);
    for (int i = 0; i < b.remaining(); ++i) {
      Byte single = b.get(i);
      // Byte is signed, so values of 0x80 and above are negative and fail the first test; only
      // visible ASCII other than space is printed.
      if ((single > 0x20) && (single < 0x7F)) {
        sb.append(" " + (char) (single & 0xFF) + " ");
      } else {
        sb.append("");
      }
    }
  }

  /**
   * Returns the buffer's own toString followed by its remaining size and a dump, with the builder
   * presized so appending rarely reallocates.
   */
  public static String describe(final ByteBuffer buffer) {
    final String s = buffer.toString();
    int size = buffer.remaining();
    // An empty buffer returns just the header, with no dump.
    if (size == 0) {
      StringBuilder sb = new StringBuilder(s.length() + 4);
      sb.append(s).append("");
      return sb.toString();
    }
    // Estimates the dump rows at 80 characters each; for example, 40 bytes gives 40/16 = 2, plus 1
    // because 40 % 15 = 10, plus 4, so 7 rows and 560 characters.
    int rows = size / 16 + (size % 15 == 0 ? 0 : 1) + 4;
    int len =
        s.length()
            + 2
            + 10
            + 1
            + 2
            + rows * 80;

    StringBuilder sb = new StringBuilder(len);
    sb.append(s).append("")
        .append(size).append('B').append("\n");
    appendHexDump(sb, buffer);
    return sb.toString();
  }

  public static void main(String[] args) {
    Client client = null;
    try {
      String host = "";
      int port = 10001;
      String[] queries = null;

        Options options = new Options();
        options.addOption("", true, "");
        options.addOption("", true, "");
        final CommandLineParser cliParser = new BasicParser();
        final CommandLine cli = cliParser.parse(options, args);
        queries = cli.getArgs();
        host = cli.getOptionValue("", "");
        // The port is parsed only when the 'p' option is present; a non-numeric value throws
        // NumberFormatException, which the outer catch turns into exit status 1.
        port = cli.hasOption('p') ? Integer.parseInt(cli.getOptionValue("")) : 10001;

      client = Client.connect(new ConnectionConfig(host, port));
      String queryString = null;
      int n = 0;
      // With no positional arguments, one default query is run.
      if (queries.length == 0) {
        queries = new String[] {""};
      }

      while (n < queries.length) {
        queryString = queries[n++];
        String query;
        if (queryString.startsWith("")) {
          query = queryString;
        } else {
          // An unreadable path throws here, which ends all remaining queries through the outer
          // catch.
          byte[] data = Files.readAllBytes(Paths.get(queryString));
          query = new String(data, StandardCharsets.US_ASCII);
        }
        Query q = client.submitQuery(query);
        System.out.println("" + q.getReturnCode());
        System.out.println("" + q.getReturnMessage());
          Cursor c = q.getCursor();
          // A failure while reading replies stops only this query's loop, and the next query still
          // runs.
          try {
          while (c.hasNext()) {
              Message reply = c.next();
              if (reply.getType() == MessageType.QUERY_REPLY) {
                ReplyData replyData = reply.getQueryReply();
                System.out.println();
                System.out.printf("", reply.getId());
                System.out.printf("", reply.getStatus());
                System.out.printf("", replyData.getRowCount());
                System.out.printf("", replyData.getTimestamp());
                System.out.printf("", replyData.getData().size());
                System.out.printf("", describe(replyData.getData().asReadOnlyByteBuffer()));
              } else {
                System.out.printf("", reply.getType());
              }
            System.out.println("");
            }
          } catch(InterruptedException e) {
              System.err.println("" + e.toString());
          } catch (Throwable t) {
          t.printStackTrace();
          }
        // The cursor is closed only on return code 0; otherwise the code and message are printed
        // again.
        if (q.getReturnCode() == 0) {
          c.close();
        } else {
          System.out.println("" + q.getReturnCode());
          System.out.println("" + q.getReturnMessage());
        }
      }
      System.out.println("");
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    } finally {
      if (client != null) {
        client.disconnect();
      }
    }
  }

    /**
     * Starts a local NettyServer before main runs with no arguments, so main uses its default
     * host, port and query, and stops the server in finally even if main throws.
     */
    @Test
    public void testMain() throws Exception {
        NettyServer server = null;
        try {
            server = new NettyServer();
            server.start();

            main(new String[0]);

        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }
}
