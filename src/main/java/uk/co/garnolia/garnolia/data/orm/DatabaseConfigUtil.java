/*
 * Standalone program that writes ORMLite table configuration for every class in
 * DatabaseHelper.sOrmClasses to the file ormlite_config.txt.
 */
package uk.co.garnolia.garnolia.data.orm;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.IOException;
import java.sql.SQLException;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
    public static void main(String[] args) throws SQLException, IOException {
        writeConfigFile("ormlite_config.txt", DatabaseHelper.sOrmClasses);
    }
}
