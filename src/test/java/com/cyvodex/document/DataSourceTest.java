/*
 * Exercises the DataSource pool, where getSize counts idle connections. It covers growing and
 * shrinking the pool, lending and taking back connections, and refusing mismatched credentials or
 * a second preStart. Further tests check a single Connection's server settings and transactions,
 * threads racing for one idle connection, and failed calls that still return their connection.
 */
package com.cyvodex.document;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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
		// Lending the only idle connection leaves the idle count at 0.
		assertEquals(0, source.getSize());
		// With an empty pool a new connection is opened for the credentials given.
		Connection second=source.getOmniConnection("tester", "secret");
		assertNotSame(first, second);
		source.releaseConnection(first);
		source.releaseConnection(second);
		// Both connections return to the pool, making 2 even though the pool was last resized to
		// 1.
		assertEquals(2, source.getSize());
		source.close();
		// Every call after close throws, getSize included.
		DriverException closed=assertThrows(DriverException.class, source::getSize);
		assertEquals("DataSource is closed.", closed.getMessage());
		assertThrows(DriverException.class, source::getOmniConnection);
	}

	@Test
	public void preStartAndCredentialsAreChecked() {
		DataSource source=StandIn.newDataSource();
		// preStart must be given a positive count and may be called only once per data source.
		assertThrows(DriverException.class, () -> source.preStart(0));
		source.preStart(1);
		assertThrows(DriverException.class, () -> source.preStart(1));
		// A connection for a different user is refused, and the idle connection is left in the
		// pool.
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
		// The driver connection is a private field, reached by reflection to read its auto-commit
		// flag.
		Field field=Connection.class.getDeclaredField("irisConnection");
		field.setAccessible(true);
		IRISConnection driverConnection=(IRISConnection) field.get(connection);
		assertTrue(driverConnection.getAutoCommit());
		// beginTransaction turns auto-commit off on the underlying driver connection.
		connection.beginTransaction();
		assertFalse(driverConnection.getAutoCommit());
		connection.close();
		// After close, the connection refuses to begin a transaction and its socket channel is
		// shut.
		assertThrows(DriverException.class, connection::beginTransaction);
		assertFalse(connection.socketChannel.isOpen());
		source.close();
	}

	@Test
	public void threadsRacingForTheLastIdleConnectionEachGetOne() throws Exception {
		DataSource source=StandIn.newDataSource();
		source.preStart(1);
		int threads=8;
		ExecutorService executor=Executors.newFixedThreadPool(threads);
		try {
			for(int round=0; round<50; round++) {
				// The barrier releases all 8 threads together, so seven of them find the single
				// idle connection already taken; each must still get a connection.
				CyclicBarrier start=new CyclicBarrier(threads);
				List<Future<Connection>> taken=new ArrayList<>();
				for(int i=0; i<threads; i++)
					taken.add(executor.submit(() -> {
						start.await();
						return source.getOmniConnection();
					}));
				for(Future<Connection> connection : taken)
					assertNotNull(connection.get());
				for(Future<Connection> connection : taken)
					source.releaseConnection(connection.get());
				// After all 8 are returned, resize brings the pool back to one idle connection for
				// the next round.
				source.resize(1);
			}
		} finally {
			executor.shutdown();
			source.close();
		}
	}

	@Test
	public void failedCallsHandTheirConnectionBack() {
		DataSource source=StandIn.newDataSource();
		source.preStart(1);
		Collection collection=Collection.getCollection(source, StandIn.name());
		collection.insert("a", StandIn.person("Ada", 36));
		assertThrows(RuntimeException.class, () -> collection.insert("a", StandIn.person("Ada", 36)));
		// A failed insert still returns its connection, so the pool holds 1 again.
		assertEquals(1, source.getSize());
		// The query "@.age >" is malformed and fails on the server; the connection comes back all
		// the same.
		assertThrows(RuntimeException.class, () -> collection.delete("@.age >"));
		assertEquals(1, source.getSize());
		source.close();
	}
}
