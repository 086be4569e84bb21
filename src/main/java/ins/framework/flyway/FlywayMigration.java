/*
 * Runs Flyway database migrations against an injected DataSource, using string settings that start
 * with defaults, can be changed through setters and are then overridden by /flyway.xml if present.
 * setDataSource must be called before migrate(). Because migrate() writes the file values back
 * into the fields, they stay in effect for later getter calls and later migrations.
 */
package ins.framework.flyway;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.sql.DataSource;

import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlywayMigration {
	private final static Logger LOGGER = LoggerFactory.getLogger(FlywayMigration.class);
	private DataSource dataSource;
	/**
	 * Parsed with Boolean.valueOf, so only "true" in any letter case enables cleaning; any other
	 * value, null included, means false.
	 */
	private String clean = "false";
	private String locations = "db/migration";
	private String schemas = "";
	private String table = "schema_version";
	private String encoding = "UTF-8";
	public FlywayMigration() {
		
	}
	public void migrate() {
		LOGGER.debug("Begin execute migrate.");
        Flyway flyway = new Flyway();
        Properties properties = new Properties();
        // values found in /flyway.xml on the classpath override the configured ones
        InputStream is = Flyway.class.getResourceAsStream("/flyway.xml");
        if (is != null) {
			try {
				// The file must use the java.util.Properties XML format; a malformed file throws
				// before any field is changed, so the catch leaves all settings as they were and
				// migration still runs.
				properties.loadFromXML(is);
				String value = properties.getProperty("flyway.schemas");
				// Missing or blank keys keep the current value.
				if(value != null && value.trim().length() > 0) {
					this.schemas = value.trim();
				}
				
				value = properties.getProperty("flyway.table");
				if(value != null && value.trim().length() > 0) {
					this.table = value.trim();
				}
				value = properties.getProperty("flyway.encoding");
				if(value != null && value.trim().length() > 0) {
					this.encoding = value.trim();
				}
				value = properties.getProperty("flyway.locations");
				if(value != null && value.trim().length() > 0) {
					this.locations = value.trim();
				}
				value = properties.getProperty("flyway.clean");
				if(value != null && value.trim().length() > 0) {
					this.clean = value.trim();
				}
			} catch (IOException e) {
				LOGGER.error(e.getMessage(),e);
			}
        }
	
        flyway.setDataSource(this.dataSource);
        if(this.schemas.trim().length() > 0) {
        	// The whole trimmed string becomes one schema name, so unlike locations a
        	// comma-separated value is not split.
        	flyway.setSchemas(new String[] {this.schemas.trim()});
        }
        flyway.setTable(this.table.trim());
        flyway.setEncoding(this.encoding.trim());
        // Parts are not trimmed, so "db/migration, db/extra" gives a second location with a
        // leading space.
        flyway.setLocations(this.locations.split(","));
        // Lets a database that has tables but no history table be baselined instead of failing.
        flyway.setBaselineOnMigrate(true);
        // Clean runs before migrate and drops the objects in the configured schemas, so migrations
        // are then applied from the start.
        if(Boolean.valueOf(getClean())) {
            flyway.clean();
        }
        // Returns the number of migrations applied, 0 when the database is already current.
        int count = flyway.migrate();

        LOGGER.info("Success applied " + count + " migrations.");
	}
	
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

	public String getClean() {
		return clean;
	}

	public void setClean(String clean) {
		this.clean = clean;
	}

	public String getLocations() {
		return locations;
	}

	public void setLocations(String locations) {
		this.locations = locations;
	}

	public String getSchemas() {
		return schemas;
	}

	public void setSchemas(String schemas) {
		this.schemas = schemas;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
