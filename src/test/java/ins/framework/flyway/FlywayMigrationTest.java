/*
 * Checks FlywayMigration against named H2 in-memory databases: each test points the data source at
 * its own database, sets options, migrates, then counts rows through plain JDBC. useDatabase must
 * come first, since it sets the URL and hands the data source over.
 */
package ins.framework.flyway;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;

/**
 * Runs FlywayMigration on H2 in memory, with the scripts and /flyway.xml under src/test/resources.
 */
public class FlywayMigrationTest {
	private final JdbcDataSource dataSource = new JdbcDataSource();
	private final FlywayMigration migration = new FlywayMigration();

	private void useDatabase(String name) {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after run closes its connection,
		// and a distinct name per test keeps data apart.
		dataSource.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
		migration.setDataSource(dataSource);
	}

	/** Runs sql; gives the first column of its first row, or the update count. */
	private int run(String sql) throws SQLException {
		try (Connection connection = dataSource.getConnection();
				Statement statement = connection.createStatement()) {
			// execute returns false for updates such as INSERT, so the update count is returned.
			if (!statement.execute(sql)) {
				return statement.getUpdateCount();
			}
			ResultSet rs = statement.getResultSet();
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	public void migratesCommaSeparatedLocationsOnce() throws SQLException {
		useDatabase("locations");
		migration.setLocations("db/migration,db/more");
		migration.migrate();
		assertEquals(3, run("SELECT COUNT(*) FROM item"));
		migration.migrate();
		assertEquals(3, run("SELECT COUNT(*) FROM item"));
		assertEquals(3, run("SELECT COUNT(*) FROM \"flyway_history\""));
	}

	@Test
	public void flywayXmlOverridesNonBlankEntries() throws SQLException {
		useDatabase("overrides");
		migration.setSchemas("APP");
		migration.migrate();
		assertEquals("flyway_history", migration.getTable());
		assertEquals(1, run("SELECT COUNT(*) FROM APP.\"flyway_history\" WHERE \"version\" = '2'"));
	}

	@Test
	public void cleansOnlyWhenCleanIsTrue() throws SQLException {
		useDatabase("clean");
		migration.migrate();
		run("INSERT INTO item VALUES (9, 'added')");
		// "yes" is not taken as true, so the added row stays (3); "TRUE" below cleans and
		// remigrates, leaving 2.
		migration.setClean("yes");
		migration.migrate();
		assertEquals(3, run("SELECT COUNT(*) FROM item"));
		migration.setClean("TRUE");
		migration.migrate();
		assertEquals(2, run("SELECT COUNT(*) FROM item"));
	}
}
