package ins.framework.flyway;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Does a caller's part: hands an H2 in-memory data source to FlywayMigration and migrates it.
 */
public class FlywayMigrationExample {
	public static void main(String[] args) {
		JdbcDataSource dataSource = new JdbcDataSource();
		dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
		FlywayMigration migration = new FlywayMigration();
		migration.setDataSource(dataSource);
		migration.migrate();
	}
}
