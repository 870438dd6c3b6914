package db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class Manager {
    private static final String DB_PROPERTIES_FILE = "db.properties";

    /**
     * Opens a connection with the url, user and password of db.properties in the working
     * directory, the file that Main reads for the route table.
     */
    public static Connection getConnection() throws SQLException {
        Properties dbProps = new Properties();
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(DB_PROPERTIES_FILE)))) {
            dbProps.load(reader);
        } catch (IOException e) {
            throw new SQLException("cannot read " + DB_PROPERTIES_FILE, e);
        }
        return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("user"), dbProps.getProperty("password"));
    }
}
