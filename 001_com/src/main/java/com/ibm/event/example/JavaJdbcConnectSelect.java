/*
 * Connects to a Hive JDBC endpoint and prints what the server reports about itself: tables,
 * columns, table types, driver version, catalogs and schemas. It then runs show tables, describe
 * and select against one table and prints up to 100 rows. All of this runs in one main method over
 * a single connection. One ResultSet variable is reused, each result being closed before the next
 * metadata call replaces it.
 */
package com.ibm.event.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class JavaJdbcConnectSelect
{

  public static void main(String[] args)
  {
    String db4dServerUri = "jdbc:hive2://localhost:12015/TESTDB";
    String db4dServerUsername = "admin";
    String db4dServerPassword = "password";
    String db4dServerDriver = "org.apache.hive.jdbc.HiveDriver";
    Connection dconn = null;
    try {
      try {
        // If loading the driver fails, the message is printed and execution continues;
        // getConnection below then throws SQLException when no registered driver accepts the URL.
        Class.forName(db4dServerDriver);
        System.out.println("After class set");
      } catch (Exception ex) {
        System.out.println("Could not find the driver class");
      }
      dconn = DriverManager.getConnection(db4dServerUri, db4dServerUsername, db4dServerPassword);
      System.out.println("Connected");

      java.sql.DatabaseMetaData dmd = dconn.getMetaData();
      // Null catalog, schema and name patterns apply no filter; the type array keeps only rows
      // whose TABLE_TYPE is "TABLE".
      java.sql.ResultSet drs = dmd.getTables(null, null, null, new String[] { "TABLE" });

      System.out.println("Printing TABLE_TYPE \"TABLE\" ");
      System.out.println("----------------------------------");
      while (drs.next()) {
        System.out.println(drs.getString("TABLE_NAME"));
      }

      drs.close();
      // A null type array returns every table type; columns 1 to 4 are TABLE_CAT, TABLE_SCHEM,
      // TABLE_NAME and TABLE_TYPE.
      drs = dmd.getTables(null, null, null, null);
      System.out.println("Show getTables:");
      while (drs.next()) {
        System.out.println("Found table " 
            + "cat: " + drs.getString(1)
            + " schema: " + drs.getString(2)
            + ", Name: " + drs.getString(3)
            + ", Type: " + drs.getString(4));
      }

      drs.close();
      System.out.println("Test case sensitive:");
      // Schema and table names are patterns matched by the driver, so only rows the server matches
      // against "default" and "tab1" are printed.
      drs = dmd.getTables(null, "default", "tab1", null);
      System.out.println("Show getTables:");
      while (drs.next()) {
        System.out.println("Found table " 
            + "cat: " + drs.getString(1)
            + " schema: " + drs.getString(2)
            + ", Name: " + drs.getString(3)
            + ", Type: " + drs.getString(4));
      }

      drs.close();
      // Columns 4 to 7 here are COLUMN_NAME, DATA_TYPE (a java.sql.Types int), TYPE_NAME and
      // COLUMN_SIZE.
      drs = dmd.getColumns(null, null, null, null);
      System.out.println("Show getColumns:");
      while (drs.next()) {
        System.out.println("Found table " 
            + "cat: " + drs.getString(1)
            + " schema: " + drs.getString(2)
            + ", Name: " + drs.getString(3)
            + ", Col name: " + drs.getString(4)
            + " data type: " + drs.getInt(5)
            + " type: " + drs.getString(6)
            + " size: " + drs.getInt(7));
      }

      System.out.println("Connected");
      drs.close();
      drs = dmd.getTableTypes();
      System.out.println("Show getTableTypes:");
      while (drs.next()) {
        System.out.println("Found table type: " + drs.getString(1));
      }

      String drv = dmd.getDriverVersion();
      System.out.println("Show getDriver:" + drv);

      drs.close();
      drs = dmd.getCatalogs();
      System.out.println("Show getCatalogs:");
      while (drs.next()) {
        System.out.println(drs.getString(1));
      }

      drs.close();
      drs = dmd.getSchemas();
      System.out.println("Show getSchemas:");
      while (drs.next()) {
        // getSchemas returns TABLE_SCHEM first and TABLE_CATALOG second.
        System.out.println("Schema: " + drs.getString(1) + " catalog:  " + drs.getString(2));
      }

      drs.close();
      java.sql.Statement stmt = dconn.createStatement();

      // test show tables with a specified tablePattern
      String test = "default.tab1";
      // The name is placed inside single quotes in the statement text; only the first returned row
      // is printed.
      String showTablesSql = "show tables '" + test + "'";
      System.out.println("Running: " + showTablesSql);
      java.sql.ResultSet res = stmt.executeQuery(showTablesSql);
      if (res.next()) {
        System.out.println(res.getString(1));
      }

      // test describe table
      String describeSql = "describe " + test;
      System.out.println("Running: " + describeSql);
      res = stmt.executeQuery(describeSql);
      while (res.next()) {
        System.out.println(res.getString(1) + "\t" + res.getString(2) + "\t" + res.getString(3));
      }

      String sql = "select * from " + test;
      stmt.executeQuery(sql);
      System.out.println("Running: " + sql);
      res = stmt.executeQuery(sql);
      int num = 0;
      java.sql.ResultSetMetaData rsmd = res.getMetaData();
      int numcols = rsmd.getColumnCount();
      System.out.println("num cols = " + numcols);
      for (int i = 1; i <= numcols; i++) {
        System.out.println("Col " + i + " name: " + rsmd.getColumnName(i) + " type: " + rsmd.getColumnTypeName(i));
      }

      // next() is evaluated before the count check, so once 100 rows are printed the cursor still
      // advances once more before the loop exits.
      while (res.next() && num < 100) {
        // Assumes the first five columns convert to int, int, long, long and double; a SQL NULL
        // reads as 0.
        System.out.println("Row output: "
            + res.getInt(1) + " " + res.getInt(2) + " " + res.getLong(3) 
            + " " + res.getLong(4) + " " + res.getDouble(5));
        num += 1;
      }
      System.out.println("Total number of records = " + num);
      res.close();
      stmt.close();
      dconn.close();
    }

    catch (SQLException e) {
      // Any SQLException skips every remaining step, including the explicit closes above.
      e.printStackTrace();
    }
    finally {
      // Runs on both the normal and the exception path; closing an already closed JDBC connection
      // has no effect.
      if (dconn != null) {
        try {
          dconn.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }

  }

}
