/*
 * Runs a batch of Hive SQL queries listed in an Excel workbook and writes each query's rows to a
 * text file. main reads connection settings from conf/sparksql.properties, creates a timestamped
 * output directory, sets up log4j for the console and a timestamped file, then reads the workbook
 * with the jxl library. Each query goes through executeSQLAndWriteResults, which opens its own
 * connection through getConnection using the static URL, user and password fields. main must fill
 * those fields before any query runs. Columns in the output are separated by three spaces, and
 * numeric values are printed with two decimals.
 */
package com.velmeria;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.WriteException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class SQLExecutor {

	/**
	 * Has no appenders of its own; its output goes to the root appenders that initializelogs sets
	 * up.
	 */
	static Logger log = Logger.getLogger("SYSOUT");

	static final String JDBC_DRIVER = "org.apache.hive.jdbc.HiveDriver";
	static Properties property = new Properties();
	static String username;
	static String SQLList;
	static String ResultFilePath;
	static String password;
	static String HTTP_DB_url;

	

	public static void main(String[] args) throws FileNotFoundException,
			IOException, BiffException, WriteException, InterruptedException,
			SQLException {
		// Backed by the system properties as defaults, so a key missing from the file, such as
		// WEBURL, falls back to a JVM system property of the same name.
		property = new Properties(System.getProperties());
		property.load(new FileReader("." + File.separator + "conf"
				+ File.separator + "sparksql.properties"));
		HTTP_DB_url = property.getProperty("WEBURL");
		username = property.getProperty("USERNAME");
		password = property.getProperty("PASSWORD");
		SQLList = "." + File.separator + "input" + File.separator
				+ "Input_Files" + File.separator + "SQLInputFile.xls";
		ResultFilePath = "." + File.separator + "output" + File.separator
				+ "SparkSQLResult " + todaysdatetime();
		File outputdir = new File(ResultFilePath);
		outputdir.mkdirs();
		String sparksqlResultLogFile = "." + File.separator + "logs"
				+ File.separator + "sparksqlResultLogFile " + todaysdatetime();
		// Runs before the first log.info call, so every query's log entries reach the file
		// appender.
		initializelogs(sparksqlResultLogFile);
		FileInputStream fs = new FileInputStream(SQLList);
		Workbook wb = Workbook.getWorkbook(fs);
		Sheet detailsheet = wb.getSheet(0);
		int totalNoOfRows = detailsheet.getRows();
		// Row 0 of both sheets is skipped as a header. Column 2 of the first sheet must equal Yes
		// exactly, case included.
		for (int i = 1; i < totalNoOfRows; i++) {
			String executionstatus = detailsheet.getCell(2, i).getContents();
			if (executionstatus.equals("Yes")) {
				Sheet sqlsheet = wb.getSheet("SQL");
				int totalNoOfRowsInsheet = sqlsheet.getRows();
				// For each such row, every row of the SQL sheet is run. Column 0 holds a name used
				// only for logging and column 1 holds the query text. Output goes to files SQL1,
				// SQL2 and so on, named by the sheet row index.
				for (int j = 1; j < totalNoOfRowsInsheet; j++) {
					BufferedWriter bufferwriterobject = new BufferedWriter(new FileWriter(
							ResultFilePath + File.separator + "SQL" + j));
					String testcasename = sqlsheet.getCell(0, j).getContents();
					
					String sqlquery = sqlsheet.getCell(1, j).getContents();
					log.info("--------------------------");
					log.info(testcasename);
					log.info(sqlquery);
					log.info("Executing SQL");
					executeSQLAndWriteResults(sqlquery,bufferwriterobject);
				}
			}

		}
	}

	/**
	 * Loads the Hive driver class by name so DriverManager can find it, then connects with the
	 * fields set in main; a new connection is opened for each query.
	 */
	private static Connection getConnection() throws ClassNotFoundException, SQLException {
		Class.forName(JDBC_DRIVER);
		return DriverManager.getConnection(HTTP_DB_url,
			username, password);
	}
	
	/**
	 * Runs one query and writes every row to the given writer, closing the writer once the write
	 * succeeds. Exceptions from the query or the write are logged and not rethrown, and the
	 * finally block closes the result set, statement and connection.
	 */
	public static void executeSQLAndWriteResults(String sql,
			BufferedWriter sqlresults) throws IOException,
			SQLException {
		Connection conn =null;
		Statement stmt= null;
		ResultSet result= null;
		try {
			try {
			   conn = getConnection();
			}
			catch(Exception e){
				e.printStackTrace();
			   log.info("Exception in getConnection "+e);
			}
			catch(Error err){
				err.printStackTrace();
			}
			stmt = conn.createStatement();
			
			result = stmt.executeQuery(sql);
			log.info("Query executed successfully");

			ResultSetMetaData resultSetMetaData = result.getMetaData();
			int colCount = resultSetMetaData.getColumnCount();
			StringBuilder sbM = new StringBuilder();

			for (int cc = 1; cc <= colCount; cc++) {
				sbM.append(resultSetMetaData.getColumnName(cc)).append("   ");
			}
			sbM = new StringBuilder();

			// Each row becomes one line, and a value counts as a Number when Double.parseDouble
			// accepts it. A null value makes parseDouble throw, so it counts as a String; it is
			// written as (Unknown) when it is not in the last column.
			while (result.next()) {
				for (int cc = 1; cc <= colCount; cc++) {
					String valuetype;
					// a value that parses as a double is treated as a number
					try{
						Double.parseDouble(result.getString(cc));
						valuetype = "Number";
					}
					catch(Exception ex){
						valuetype= "String";
					}
					
					// With three columns, this test is false only for column 2, so columns 1 and 3
					// take this branch. For example, 7.5 in column 1 prints as 7.50 followed by
					// three spaces, and text in column 3 is appended with no trailing separator.
					if (cc + 1 != colCount) {
						if(valuetype.equalsIgnoreCase("String")){
							if (cc < colCount)
								if (result != null
										&& result.getString(cc) != null)
									sbM.append(result.getString(cc)).append(
											"   ");
								else
									sbM.append("(Unknown)").append("   ");
							else
								sbM.append(result.getString(cc));
						}
						else{
						Double doubleVal =  Double.parseDouble(result.getString(cc));
						if (cc < colCount){
							sbM.append(String.format("%.2f", doubleVal)+ "   ");
						}
							
						else{
							sbM.append(String.format("%.2f", doubleVal));
						}
						}

					} else {
						// Reached only for the next-to-last column, where text is appended with a
						// separator, or (Unknown) is written when it is null.
						if (valuetype.equalsIgnoreCase("String")){
							if (cc < colCount)
								if (result != null
										&& result.getString(cc) != null)
									sbM.append(result.getString(cc)).append(
											"   ");
								else
									sbM.append("(Unknown)").append("   ");
							else {
								Double doubleVal =  Double.parseDouble(result.getString(cc));
								DecimalFormat df = new DecimalFormat(
										"#.00");

								String formattedNumber = df
										.format(doubleVal);
								if (cc < colCount)
									sbM.append(formattedNumber).append(
											"   ");
								else
									sbM.append(formattedNumber);
							}
						}
						else{
						Double doubleVal =  Double.parseDouble(result.getString(cc));
						if (cc < colCount){
							sbM.append(String.format("%.2f", doubleVal)+ "   ");
						}
							
						else{
							sbM.append(String.format("%.2f", doubleVal));
						}
						}
					}
				}

				sbM.append("\n");
			}

			// The whole result is held in memory and written in one call after the last row.
			sqlresults.write(sbM.toString());
			sqlresults.close();
			
		}
		catch(Exception e){
			log.info("SQL execution failed due to below exception");
			log.info(e);
		}
		finally {
			if (result != null)
				result.close();
			if (stmt != null)
				stmt.close();
			if (conn != null)
				conn.close();
		}

	}

	/**
	 * Formats the current time in US English as day name, day, month, two-digit year, 12-hour time
	 * and AM/PM. The colon is then swapped for a dot so the text can be part of a file or
	 * directory name on systems that forbid colons.
	 */
	public static String todaysdatetime() {

		Format formatter = new SimpleDateFormat("EEE d MMM yy h:mm a",
				Locale.US);
		return formatter.format(new Date()).replace(":", ".");
	}
	/**
	 * Builds the log4j configuration in code rather than reading it from a file. The root logger
	 * logs at TRACE to the console and to a rolling file at filePath, which rolls over at 100KB
	 * and keeps up to five backups; both use the same date-and-message pattern. A configuration
	 * error is printed and otherwise ignored.
	 */
	public static void initializelogs(String filePath) {

		try {
			Properties properties = new Properties();
			properties.setProperty("log4j.rootLogger",
					"TRACE,stdout,automation");
			properties.setProperty("log4j.rootCategory", "TRACE");

			properties.setProperty("log4j.appender.stdout",
					"org.apache.log4j.ConsoleAppender");
			properties.setProperty("log4j.appender.stdout.layout",
					"org.apache.log4j.PatternLayout");
			properties
					.setProperty(
							"log4j.appender.stdout.layout.ConversionPattern",
							"%d{MMM dd,yyyy HH:mm} - %m%n");

			properties.setProperty("log4j.appender.automation",
					"org.apache.log4j.RollingFileAppender");
			properties.setProperty("log4j.appender.automation.File", filePath);
			properties.setProperty("log4j.appender.automation.MaxFileSize",
					"100KB");
			properties.setProperty("log4j.appender.automation.MaxBackupIndex",
					"5");
			properties.setProperty("log4j.appender.automation.layout",
					"org.apache.log4j.PatternLayout");
			properties
					.setProperty(
							"log4j.appender.automation.layout.ConversionPattern",
							"%d{MMM dd,yyyy HH:mm} - %m%n");
			// Applies globally, so the static log field created earlier uses these appenders as
			// well.
			PropertyConfigurator.configure(properties);

		} catch (Exception e) {

			e.printStackTrace();
		}

	}
}
