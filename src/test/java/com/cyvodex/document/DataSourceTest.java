package com.cyvodex.document;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import com.cyvodex.jdbc.IRISConnection;

public class DataSourceTest {

	@Test
	public void poolGrowsShrinksLendsAndCloses() {
		DataSource source=StandIn.newDataSource();
		source.preStart(2);
		assertEquals(2, source.getSize());
		source.resize(4);
		assertEquals(4, source.getSize());
		source.resize(1);
		assertEquals(1, source.getSize());
		Connection first=source.getOmniConnection();
		assertEquals(0, source.getSize());
		// With an empty pool a new connection is opened for the credentials given.
		Connection second=source.getOmniConnection("tester", "secret");
		assertNotSame(first, second);
		source.releaseConnection(first);
		source.releaseConnection(second);
		assertEquals(2, source.getSize());
		source.close();
		DriverException closed=assertThrows(DriverException.class, source::getSize);
		assertEquals("DataSource is closed.", closed.getMessage());
		assertThrows(DriverException.class, source::getOmniConnection);
	}

	@Test
	public void preStartAndCredentialsAreChecked() {
		DataSource source=StandIn.newDataSource();
		assertThrows(DriverException.class, () -> source.preStart(0));
		source.preStart(1);
		assertThrows(DriverException.class, () -> source.preStart(1));
		DriverException mismatch=assertThrows(DriverException.class, () -> source.getOmniConnection("intruder", "secret"));
		assertEquals("Credentials do not match.", mismatch.getMessage());
		assertEquals(1, source.getSize());
		source.close();
	}

	@Test
	public void connectionTellsTheServerSettingsAndBeginsTransactions() throws Exception {
		DataSource source=StandIn.newDataSource();
		Connection connection=source.getOmniConnection();
		assertEquals("en_US", connection.getServerLocale());
		assertTrue(connection.isServerUnicode());
		Field field=Connection.class.getDeclaredField("irisConnection");
		field.setAccessible(true);
		IRISConnection driverConnection=(IRISConnection) field.get(connection);
		assertTrue(driverConnection.getAutoCommit());
		connection.beginTransaction();
		assertFalse(driverConnection.getAutoCommit());
		connection.close();
		assertThrows(DriverException.class, connection::beginTransaction);
		source.close();
	}
}
