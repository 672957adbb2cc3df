/*
 * Measures how fast a client talks to an event server. main connects to a host and port taken from
 * the command line. It then sends 20000 echo requests with a 100000-byte payload, waiting for each
 * reply, and prints the elapsed time. Next it runs each query given as an argument, waits for it,
 * drains its cursor and prints the total time for all queries. toDebugString and appendHexDump
 * render a ByteBuffer's remaining bytes as text, and testBenchmark runs main against a local
 * NettyServer.
 */
package com.ibm.event.api.bench;

import com.ibm.event.api.Client;
import com.ibm.event.api.ConnectionConfig;
import com.ibm.event.api.Cursor;
import com.ibm.event.api.Query;
import com.ibm.event.api.proto.Message;
import com.ibm.event.api.proto.MessageType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.testng.annotations.Test;

public class Benchmark {
  /**
   * Filled once by the static initializer; each index used below always selects the same fixed
   * text.
   */
  private static final String[] messages;

  // Decodes the encoded string table, made of two length-prefixed parts
  static {
    String[] table = new String[27];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char segmentLength = '\023';
    // Starts at -1 because every pass increments offset first, which steps over the length
    // character that sits just before each later segment.
    int offset = -1;
    int seed = 104;
    boolean secondPart = false;
    while (true) {
      offset++;
      char[] chars = encoded.substring(offset, offset + segmentLength).toCharArray();
      for (int k = 0; k < chars.length; k++) {
        int key;
        // Each character is XORed with seed ^ key, with key chosen by its position modulo 7, so
        // the mask repeats every seven characters and changes with the seed of the current part.
        switch (k % 7) {
          case 0:
            key = 36;
            break;
          case 1:
            key = 124;
            break;
          case 2:
            key = 61;
            break;
          case 3:
            key = 23;
            break;
          case 4:
            key = 100;
            break;
          case 5:
            key = 50;
            break;
          default:
            key = 71;
            break;
        }
        chars[k] = (char) (chars[k] ^ (seed ^ key));
      }
      // Entries are stored in order of appearance, so a segment's index in messages is its
      // position across both parts.
      table[count++] = new String(chars).intern();
      offset += segmentLength;
      // The character right after a segment gives the next segment's length; when none is left,
      // the first part hands over to the second part with its own seed and first length, and the
      // loop ends after the second part.
      if (offset < encodedLength) {
        segmentLength = encoded.charAt(offset);
        continue;
      }
      if (secondPart) {
        break;
      }
      secondPart = true;
      encoded = "";
      encodedLength = encoded.length();
      segmentLength = '\002';
      offset = -1;
      seed = 4;
    }
    messages = table;
  }

  /**
   * Writes two lines: each byte formatted with the table's format string, then the printable bytes
   * from 33 to 126 padded with spaces and the table filler for all other bytes. Reads use absolute
   * indices 0 through remaining()-1.
   */
  public static void appendHexDump(StringBuilder builder, ByteBuffer buffer) {
    int position = buffer.position();
    for (int i = 0; i < buffer.remaining(); i++) {
      Byte b = buffer.get(i);
      builder.append(String.format(messages[22], b));
    }
    builder.append("\n");
    buffer.position(position);
    for (int i = 0; i < buffer.remaining(); i++) {
      Byte b = buffer.get(i);
      if (b.byteValue() > 32 && b.byteValue() < 127) {
        builder.append(" " + (char) (b.byteValue() & 0xFF) + " ");
      } else {
        builder.append(messages[1]);
      }
    }
  }
  
  /**
   * Starts from the buffer's own toString; an empty buffer gets a fixed suffix, and any other
   * buffer gets its byte count followed by the two-line dump.
   */
  public static String toDebugString(ByteBuffer buffer) {
    String s = buffer.toString();
    int remaining = buffer.remaining();
    if (remaining == 0) {
      StringBuilder builder = new StringBuilder(s.length() + 4);
      builder.append(s).append(messages[5]);
      return builder.toString();
    } else {
      int lines = remaining / 16;
      int partialLine = remaining % 15 == 0 ? 0 : 1;
      // Only pre-sizes the builder, which grows if the estimate is short; for 40 remaining bytes,
      // lines is 2 and partialLine is 1, giving s.length() + 15 + 7 * 80, or s.length() + 575.
      int capacity = s.length() + 2 + 10 + 1 + 2 + (lines + partialLine + 4) * 80;
      StringBuilder builder = new StringBuilder(capacity);
      builder.append(s).append(messages[15]).append(remaining).append('B').append("\n");
      appendHexDump(builder, buffer);
      return builder.toString();
    }
  }

  public static void main(String[] args) {
    Client client = null;
    try {
      Options options = new Options();
      options.addOption("", true, messages[16]);
      options.addOption("", true, messages[6]);
      CommandLineParser parser = new BasicParser();
      CommandLine cmdLine = parser.parse(options, args);
      String[] queryFiles = cmdLine.getArgs();
      String host = cmdLine.getOptionValue("", messages[11]);
      String portStr = cmdLine.getOptionValue("");
      // Port 10001 is used unless option 'p' is present, and it matches the port NettyServer
      // binds.
      int port = cmdLine.hasOption('p') ? Integer.parseInt(portStr) : 10001;
      ConnectionConfig connConfig = new ConnectionConfig(host, port);
      client = Client.connect(connConfig);
      if (queryFiles.length == 0) {
        queryFiles = new String[] {messages[14]};
      }
      byte[] array = new byte[100000];
      int count = 20000;
      System.out.println(new StringBuilder().append(messages[23]).append(count).append(messages[7]).toString());
      Date start = new Date();
      for (int i = 0; i < count; i++) {
        // Each echo waits for its reply before the next is sent, so the time covers 20000
        // sequential round trips.
        client.echo(array).waitForReply();
      }
      Date end = new Date();

      System.out.println(new StringBuilder().append(messages[26]).append(start).toString());
      System.out.println(messages[2] + end);
      System.out.println(messages[4] + (end.getTime() - start.getTime()) + messages[18]);
      start = new Date();
      for (String queryFile : queryFiles) {
        String qryString;
        // Arguments that pass the prefix test are used as query text directly; any others are read
        // as files and decoded as US-ASCII.
        if (queryFile.startsWith("")) {
          qryString = queryFile;
        } else {
          byte[] b2 = Files.readAllBytes(Paths.get(queryFile, new String[0]));
          qryString = new String(b2, StandardCharsets.US_ASCII);
        }
        Query q = client.executeQuery(qryString);
        // Wait up to a minute for the query to complete
        for (int loop = 60; (!q.isComplete()) && (--loop > 0); Thread.sleep(1000L)) {
        }
        if (!q.isComplete()) {
          System.out.println(messages[8]);
          System.exit(1);
        }
        if (q.getErrorCode() != 0) {
          System.out.println(new StringBuilder().append(messages[20]).append(q.getErrorCode()).toString());
          System.out.println(messages[3] + q.getErrorMessage());
          // Thrown to the outer catch, which prints the stack trace and exits with status 1.
          throw new Exception(q.getErrorMessage());
        }
        System.out.println(messages[13]);
        Cursor cursor = q.getCursor();
        try {
          while (cursor.hasNext()) {
            Message message = cursor.next();
            // Reply payloads are fetched and not kept, so only their retrieval is timed; messages
            // of other types are printed.
            if (message.getType() == MessageType.QUERY_REPLY) {
              message.getPayload();
            } else {
              System.out.printf(messages[19], new Object[] { message.getType() });
            }
          }
        } catch (InterruptedException ex) {
          System.err.println(messages[24] + ex.toString());
        } catch (Throwable t) {
          t.printStackTrace();
        }
        // The error code is checked again after draining, and here it is only printed, not thrown.
        if (q.getErrorCode() != 0) {
          System.out.println(new StringBuilder().append(messages[0]).append(q.getErrorCode()).toString());
          System.out.println(messages[12] + q.getErrorMessage());
        }
      }
      end = new Date();
      System.out.println(messages[9]);
      System.out.println(messages[21] + start);
      System.out.println(messages[17] + end);
      System.out.println(messages[10] + (end.getTime() - start.getTime()) + messages[25]);
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    } finally {
      if (client != null) client.close();
    }
  }
  
  /**
   * Starts the server first so that main, run with no arguments, connects to its default host and
   * port 10001.
   */
  @Test
  public void testBenchmark() throws Exception {
    NettyServer nettyServer = null;
    try {
      nettyServer = new NettyServer();
      nettyServer.start();
      Benchmark.main(new String[] {});
    } finally {
      if (nettyServer != null) nettyServer.stop();
    }

  }

}
