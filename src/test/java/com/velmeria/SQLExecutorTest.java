/*
 * Tests SQLExecutor against a live server. The first test runs main and reads back the result
 * files it writes under ResultFilePath. The second test sets the executor's static credentials and
 * URL by hand. It then checks that a malformed query and an unreachable URL both add nothing to
 * the writer.
 */
package com.velmeria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

// Runs against the Spark Thrift Server that stubs/sparkthrift/start starts.
public class SQLExecutorTest {

	@Test
	public void writesTheRowsOfEachQueryOfTheWorkbook() throws Exception {
		// Rounded down to whole seconds (12345678 ms becomes 12345000) so a file stamped with
		// second precision in that same second still passes the check in resultFile.
		long started = System.currentTimeMillis() / 1000 * 1000;
		SQLExecutor.main(new String[0]);
		// Expected rows are columns joined by three spaces, each row ending in a newline.
		assertEquals("12.50   Velmeria\n", resultFile("SQL1", started));
		assertEquals("a   1.00\n(Unknown)   2.00\nc   3.00\n",
				resultFile("SQL2", started));
	}

	@Test
	public void failedQueriesNeitherThrowNorWrite() throws Exception {
		Properties conf = new Properties();
		conf.load(new FileReader("." + File.separator + "conf"
				+ File.separator + "sparksql.properties"));
		SQLExecutor.username = conf.getProperty("USERNAME");
		SQLExecutor.password = conf.getProperty("PASSWORD");
		StringWriter written = new StringWriter();
		BufferedWriter sqlresults = new BufferedWriter(written);

		SQLExecutor.HTTP_DB_url = conf.getProperty("WEBURL");
		SQLExecutor.executeSQLAndWriteResults("SELECT FROM WHERE", sqlresults);
		// Port 1 on the local host, where the connection is expected to fail.
		SQLExecutor.HTTP_DB_url = "jdbc:hive2://127.0.0.1:1/default;transportMode=http;httpPath=cliservice";
		SQLExecutor.executeSQLAndWriteResults("SELECT 1", sqlresults);

		// Without flushing, buffered output would not yet reach the StringWriter and the empty
		// check would pass regardless.
		sqlresults.flush();
		assertEquals("", written.toString());
	}

	private static String resultFile(String name, long since) throws IOException {
		File file = new File(SQLExecutor.ResultFilePath, name);
		assertTrue(name + " written by this run", file.lastModified() >= since);
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
