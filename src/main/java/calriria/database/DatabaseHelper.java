/*
 * Creates and seeds a local SQLite farm database, and answers two count queries used for goat
 * limits. A static block fixes the data directory, file path and JDBC URL once per run;
 * initializeDatabase then creates the directory, the file and each table that is missing. A table
 * that already exists is left as it is. Each method opens its own short-lived connection through
 * connect() and closes it with try-with-resources, so no connection is shared between calls.
 * getMaxGoats reads the active LicenseT row, recomputes two hashes from its columns, and either
 * uses its stored limit or clears the active flag and falls back to 10.
 */
package calriria.database;

import calriria.controller.EmployeeFormController;
import calriria.utils.SecurityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseHelper {

    /**
     * File name only; the static block resolves it under APP_DIR to give the full database path.
     */
    private static final String DB_NAME = "farmData.db";

    // ----- APP DIRECTORY -----
    private static final Path APP_DIR;
    private static final Path DB_PATH;
    private static final String URL;

    static {
        // These assignments must stay in this order, since DB_PATH is resolved from APP_DIR and
        // URL is built from DB_PATH. All three are final and set once when the class loads.
        if (isWindows()) {
            APP_DIR = Paths.get(System.getProperty("user.home"), "AppData", "Local", "CalriRia");
        } else {
            APP_DIR = Paths.get(System.getProperty("user.home"), ".calriria");
        }
        DB_PATH = APP_DIR.resolve(DB_NAME);
        // The SQLite JDBC URL is the prefix followed by the absolute file path, and both connect()
        // and createDatabase use it.
        URL = "jdbc:sqlite:" + DB_PATH.toString();
    }

    private static boolean isWindows() {
        // The check is a lowercase substring match on os.name, so any name containing "win"
        // selects the AppData location and every other name selects the hidden folder in the home
        // directory.
        return System.getProperty("os.name").toLowerCase().contains("win");
    }


    /**
     * Safe to call on every start: each step first checks whether its object exists and only
     * creates what is missing. Failures are logged and the sequence carries on, so one failed
     * table does not stop the rest from being attempted.
     */
    public static void initializeDatabase() {
        try {
            // If the directory cannot be created, the error is only printed, and the connection
            // attempts below then fail and log their own errors.
            if (Files.notExists(APP_DIR)) {
                Files.createDirectories(APP_DIR);
                System.out.println("📁 Created database directory at: " + APP_DIR);
            }
        } catch (IOException e) {
            System.out.println("❌ Failed to create database directory: " + e.getMessage());
        }


        // databaseExists checks for the file on disk, and createDatabase just opens a connection,
        // which the SQLite driver answers by creating an empty file.
        if (!databaseExists()) {
            createDatabase();
        } else {
            System.out.println("✅ Database already exists. Skipping creation.");
        }

        // EmployeeT must be created before the default-user check, because that check queries the
        // table. If the query fails, it returns false, and an insert is then attempted anyway.
        if (!tableExists("EmployeeT")) {
            createEmployeeTable();
        } else {
            System.out.println("✅ Table EmployeeT already exists. Skipping creation.");
        }

        // The admin row is only inserted when no employee has the default email, so later runs
        // find it and skip the insert.
        if (!defaultUserExists()) {
            insertDefaultAdmin();
        } else {
            System.out.println("✅ Default admin user already exists. Skipping insertion.");
        }
        // OrganisationT and EmployeeEventsT are created without IF NOT EXISTS, so this tableExists
        // guard is what stops a "table already exists" error on later runs.
        if (!tableExists("OrganisationT")) {
            createOrganisationTable();
        } else {
            System.out.println("✅ Table OrganisationT already exists. Skipping creation.");
        }
        if (!tableExists("EmployeeEventsT")) {
            createEmployeeEventsTable();
        }
        else {
            System.out.println("✅ Table EmployeeEventsT already exists. Skipping creation.");
        }

        if (!tableExists("BreedsT")) {
            createBreedsTable();
        }
        else{
            System.out.println("✅ Table BreedsT already exists. Skipping creation.");
        }

        if (!tableExists("SuppliersT")) {
            createSuppliersTable();
        }
        else {
            System.out.println("✅ Table SuppliersT already exists. Skipping creation.");
        }

        if (!tableExists("FlocksT")) {
            createFlockTable();
        }
        else {
            System.out.println("✅ Table FlocksT already exists. Skipping creation.");
        }

        // GoatsT is created after BreedsT, SuppliersT and FlocksT, the tables its foreign keys
        // point at.
        if (!tableExists("GoatsT")) {
            createGoatsTable();
        }
        else {
            System.out.println("✅ Table GoatsT already exists. Skipping creation.");
        }
        if (!tableExists("EventsT")) {
            createEventsTable();
        }
        else {
            System.out.println("✅ Table EventsT already exists. Skipping creation.");
        }
        if (!tableExists("HealthT")) {
            createHealthTable();
        }
        else{
            System.out.println("✅ Table HealthT already exists. Skipping creation.");
        }
        if (!tableExists("StockT")) {
            createStockTable();
        }
        else {
            System.out.println("✅ Table StockT already exists. Skipping creation.");
        }
        if (!tableExists("TransactionsT")){
            createTransactionsTable();
        }
        else {
            System.out.println("✅ Table TransactionsT already exists. Skipping creation.");
        }
        if (!tableExists("CustomersT")){
            createCustomersTable();
        }else {
            System.out.println("✅ Table CustomersT already exists. Skipping creation.");
        }
        // LicenseT is created inactive and empty. Until a row with isActive = 1 is written,
        // getMaxGoats returns its default of 10.
        if(!tableExists("LicenseT")){
            createLicenseTable();
        }
        else {
            System.out.println("✅ Table LicenseT already exists. Skipping creation.");
        }

    }

    private static boolean databaseExists() {
        return Files.exists(DB_PATH);
    }

    private static boolean tableExists(String tableName) {
        // Asks the JDBC metadata for tables with this exact name. Any row means it exists. A
        // connection or metadata error is reported as "missing", so the caller will try to create
        // the table.
        try (Connection conn = connect(); ResultSet rs = conn.getMetaData().getTables(null, null, tableName, null)) {
            return rs.next();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean defaultUserExists() {
        // Looks up the admin by email rather than by ID, because the email column is UNIQUE and
        // the ID is auto-assigned.
        String checkUserSQL = "SELECT 1 FROM EmployeeT WHERE Email = 'admin.user@example.com' LIMIT 1;";
        try (Connection conn = connect();
             PreparedStatement pstmt = conn.prepareStatement(checkUserSQL);
             ResultSet rs = pstmt.executeQuery()) {
            return rs.next();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void createDatabase() {
        // No SQL is run here. Opening the connection is enough to create the file, and the null
        // check only guards the success message.
        try (Connection conn = DriverManager.getConnection(URL)) {
            if (conn != null) {
                System.out.println("✅ Database created successfully at: " + DB_PATH);
            }
        } catch (SQLException e) {
            System.out.println("❌ Failed to create database: " + e.getMessage());
        }
    }

    private static void createEmployeeTable() {
        // Email is UNIQUE, which lets insertDefaultAdmin detect a duplicate admin. Password is NOT
        // NULL, so every insert must supply a hash. Dates are stored as INTEGER columns, and
        // isActive defaults to 1 for new rows.
        String createTableSQL = """
                CREATE TABLE IF NOT EXISTS EmployeeT (
                    Emp_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    First_Name TEXT,
                    Last_Name TEXT,
                    Other_Name TEXT,
                    Sex TEXT,
                    Mobile_No TEXT,
                    Email TEXT UNIQUE,
                    Home_Address TEXT,
                    Role TEXT,
                    Password TEXT NOT NULL,
                    Profile_Pic BLOB,
                    Join_Date INTEGER,
                    Birth_Date INTEGER,
                    isActive BOOLEAN DEFAULT 1,
                    Archive_Date INTEGER
                );""";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTableSQL);
            System.out.println("✅ Table EmployeeT created successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void insertDefaultAdmin() {
        // Only seven columns are filled; the rest stay NULL or take their defaults, for example
        // isActive = 1. SQLite matches column names without regard to case, so Profile_pic refers
        // to Profile_Pic.
        String insertSQL = "INSERT INTO EmployeeT (First_Name, Last_Name, Mobile_No, Email, Role, Password, Profile_pic) VALUES (?, ?, ?, ?, ?, ?, ?);";

        try (Connection conn = connect();
             PreparedStatement pstmt = conn.prepareStatement(insertSQL)) {

            // Load the profile picture as a byte array
            InputStream imgStream = EmployeeDAO.class.getResourceAsStream("/calriria/images/passport.jpg");
            // The image is read before any parameter is bound. If it is missing from the
            // classpath, nothing is inserted, and the next start retries because defaultUserExists
            // will still be false.
            if (imgStream == null) {
                System.out.println("❌ Image not found in classpath!");
                return;
            }
            byte[] imgBytes;
            // The try-with-resources on the existing stream closes it after readAllBytes, so the
            // whole picture is held in memory as one array.
            try (imgStream) { imgBytes = imgStream.readAllBytes(); }

            pstmt.setString(1, "Admin");
            pstmt.setString(2, "User");
            pstmt.setString(3, "0700123456");
            pstmt.setString(4, "admin.user@example.com");
            pstmt.setString(5, "Administrator");
            // Only the output of hashPassword is stored in the Password column, never the plain
            // text passed to it.
            String hashedPassword = EmployeeFormController.PasswordUtils.hashPassword("admin123");
            pstmt.setString(6, hashedPassword);
            pstmt.setBytes(7, imgBytes);

            pstmt.executeUpdate();
            System.out.println("✅ Default admin user inserted with hashed password and profile picture as BLOB.");

        } catch (SQLException e) {
            // A duplicate email surfaces as a UNIQUE constraint message and is treated as "already
            // present". Any other SQL error is printed in full.
            if (e.getMessage().contains("UNIQUE constraint failed")) {
                System.out.println("⚠️ Default admin user already exists. Skipping insertion.");
            } else {
                e.printStackTrace();
            }
        } catch (IOException e) {
            // An IOException here comes from reading the image bytes, and in that case no row has
            // been inserted.
            e.printStackTrace();

            System.out.println("❌ Error reading image file.");
        }
    }



    private static void createEmployeeEventsTable() {
        // Uses CRLF line breaks inside the SQL, which SQLite treats as whitespace. EventDate is
        // TEXT, unlike the INTEGER date columns in EmployeeT.
        String createTableSQL = "CREATE TABLE EmployeeEventsT (\r\n    Event_ID INTEGER PRIMARY KEY AUTOINCREMENT,\r\n    Emp_ID INTEGER NOT NULL,\r\n    EventType TEXT NOT NULL,\r\n    EventDate TEXT NOT NULL,\r\n    Description TEXT,\r\n    FOREIGN KEY (Emp_ID) REFERENCES EmployeeT(Emp_ID)\r\n);";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTableSQL);
            System.out.println("✅ Employee Events table created successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void createOrganisationTable() {
        // Logo is stored as a BLOB, and Org_Name is the only required column.
        String createTableSQL = "CREATE TABLE OrganisationT (\r\n    Org_ID INTEGER PRIMARY KEY AUTOINCREMENT,\r\n    Org_Name TEXT NOT NULL,\r\n    Address TEXT,\r\n    Contact_Number TEXT,\r\n    Email TEXT,\r\n    Website TEXT,\r\n    Logo BLOB,\r\n    Founded_Year TEXT,\r\n    Slogan TEXT\r\n);";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTableSQL);
            System.out.println("✅ Organisation table created successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void createSuppliersTable() {
        // The seeding below runs only on the start that creates this table, because
        // initializeDatabase skips this method once SuppliersT exists.
        String createTableSQL = """
                CREATE TABLE IF NOT EXISTS SuppliersT (
                    Supplier_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    Supplier_Name TEXT NOT NULL,
                    Telephone TEXT,
                    Email TEXT,
                    Physical_Address TEXT,
                    Notes TEXT
                );""";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTableSQL);
            System.out.println("✅ Table SuppliersT created successfully.");


            // The row count is checked before seeding, so a table that already holds suppliers
            // gets no second default row.
            String countSQL = "SELECT COUNT(*) AS count FROM SuppliersT";
            try (Statement countStmt = conn.createStatement();
                 ResultSet rs = countStmt.executeQuery(countSQL)) {
                if (rs.next()) {
                    int count = rs.getInt("count");
                    if (count == 0) {
                        // The seeded row stands for animals bred on the farm, giving goats without
                        // an outside supplier a Supplier_ID to reference.
                        String insertSQL = "INSERT INTO SuppliersT (Supplier_Name, Telephone, Email, Physical_Address, Notes) VALUES (?, ?, ?, ?, ?)";
                        try (PreparedStatement pstmt = conn.prepareStatement(insertSQL)) {
                            pstmt.setString(1, "Born on Farm");
                            pstmt.setString(2, "000-000-0000");
                            pstmt.setString(3, "ourOwn@supplier.com");
                            pstmt.setString(4, "Our Address");
                            pstmt.setString(5, "If no supplier then Animal was Born on Farm");
                            pstmt.executeUpdate();
                            System.out.println("✅ Default supplier record inserted.");
                        }
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    private static void createGoatsTable() {
        // Mother_ID and Father_ID refer back to GoatsT itself and default to NULL for unknown
        // parents. The onFarm flag, default 1, is what getTotalGoats filters on; the three picture
        // columns hold images as BLOBs.
        String createTableSQL = """
                    CREATE TABLE IF NOT EXISTS GoatsT (
                        Goat_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                        Tag_No TEXT,
                        Name TEXT,
                        Mother_ID INTEGER DEFAULT NULL,
                        Father_ID INTEGER DEFAULT NULL,
                        Breed_ID INTEGER,
                        Sex TEXT,
                        Date_Of_Birth INTEGER,
                        Colour TEXT,
                        Blood_Percentage INTEGER,
                        Date_Acquired INTEGER,
                        Birth_Weight INTEGER,
                        Supplier_ID INTEGER,
                        Notes TEXT,
                        Profile_Pic BLOB,
                        Profile_Pic1 BLOB,
                        Profile_Pic2 BLOB,
                        onFarm BOOLEAN DEFAULT 1,
                        Flock_ID INTEGER,
                        FOREIGN KEY (Mother_ID) REFERENCES GoatsT(Goat_ID),
                        FOREIGN KEY (Father_ID) REFERENCES GoatsT(Goat_ID),
                        FOREIGN KEY (Breed_ID) REFERENCES BreedsT(Breed_ID),
                        FOREIGN KEY (Supplier_ID) REFERENCES SuppliersT(Supplier_ID),
                        FOREIGN KEY (Flock_ID) REFERENCES FlocksT(Flock_ID)
                    );
                """;

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTableSQL);
            System.out.println("✅ Table GoatsT created successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void createBreedsTable() {
        // Breed rows are not seeded, so BreedsT starts empty.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS BreedsT (" +
                "Breed_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Breed_Name TEXT, " +
                "Description TEXT, " +
                "Origin TEXT" +
                ");";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {

            stmt.execute(createTableSQL);
            System.out.println("✅ Table BreedsT created successfully.");

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void createEventsTable() {
        // Goat_ID and MaleGoatID are plain INTEGER columns here with no foreign key to GoatsT.
        // Event_Date is stored as TEXT.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS EventsT (" +
                "Event_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Event_Date TEXT NOT NULL, " +
                "Goat_ID INTEGER NOT NULL, " +
                "Event_Name TEXT NOT NULL, " +
                "MaleGoatID INTEGER DEFAULT NULL, " +
                "More_Info TEXT DEFAULT NULL, " +
                "Notes TEXT" +
                ");";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTableSQL);
            System.out.println("✅ Table EventsT created successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void createFlockTable() {
        String createTableSQL = "CREATE TABLE IF NOT EXISTS FlocksT (" +
                "Flock_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Flock_Name TEXT, " +
                "Description TEXT, " +
                "Location TEXT" +
                ");";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTableSQL);
            System.out.println("✅ Table FlocksT created successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void createHealthTable() {
        // Health_Date, Goat_ID, Health_Target, Health_Measure and Disease are NOT NULL. Weight and
        // Dosage are free TEXT, not numbers.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS HealthT (" +
                "Health_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Health_Date TEXT NOT NULL, " +
                "Goat_ID INTEGER NOT NULL, " +
                "Health_Target TEXT NOT NULL, " +
                "Health_Measure TEXT NOT NULL, " +
                "Action TEXT, " +
                "Disease TEXT NOT NULL, " +
                "Signs TEXT, " +
                "CBS TEXT, " +
                "Weight TEXT, " +
                "Drug_Given TEXT, " +
                "Dosage TEXT, " +
                "Notes TEXT" +
                ");";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTableSQL);
            System.out.println("✅ Table HealthT created successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void createStockTable() {
        // Feed_Quantity defaults to 0.0, so a stock row inserted without a quantity reads back as
        // zero.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS StockT (" +
                "Stock_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Stock_Date TEXT NOT NULL, " +
                "Feed_Name TEXT, " +
                "Feed_Quantity DOUBLE DEFAULT 0.0," +
                "Description TEXT, " +
                "Nutritional_Value TEXT," +
                "Notes TEXT" +
                ");";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTableSQL);
            System.out.println("✅ Table StockT created successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void createTransactionsTable() {
        // The price and balance columns are INTEGER, while Quantity defaults to 0.0.
        // Buyer_Supplier is an INTEGER with no declared foreign key.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS TransactionsT (" +
                "Transaction_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "Transaction_Date TEXT NOT NULL, " +
                "Transaction_Type TEXT NOT NULL, " +
                "Item_Type TEXT NOT NULL, " +
                "Item_Description TEXT NOT NULL, " +
                "Unit_Price INTEGER NOT NULL, " +
                "Quantity Double Default 0.0, " +
                "Total_Price INTEGER, " +
                "Amount_Paid INTEGER, " +
                "Payment_Mode TEXT, " +
                "Balance INTEGER, " +
                "Buyer_Supplier INTEGER, " +
                "Notes TEXT" +
                ");";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTableSQL);
            System.out.println("✅ Table TransactionsT created successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void createCustomersTable(){
        // All fields other than the key are optional, and dates are TEXT. Profile_Pic holds an
        // image as a BLOB.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS CustomersT (" +
                "Customer_ID INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "Join_Date TEXT," +
                "First_Name TEXT," +
                "Last_Name TEXT," +
                "Sex TEXT," +
                "BirthDate TEXT," +
                "Address TEXT," +
                "Email TEXT," +
                "Telephone TEXT," +
                "CustomerType TEXT," +
                "Notes TEXT," +
                "Profile_Pic BLOB" +
                ");";
        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTableSQL);
            System.out.println("✅ Table CustomersT created successfully.");
        }catch (SQLException e){
            e.printStackTrace();
        }
    }
    private static void createLicenseTable() {
        // The maxGoats default of 10 matches the fallback in getMaxGoats. licenseHash and checksum
        // are the two values that getMaxGoats recomputes and compares.
        String createTableSQL = "CREATE TABLE IF NOT EXISTS LicenseT (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "licenseKey TEXT UNIQUE," +
                "licenseHash TEXT," +
                "serverSignature TEXT," +
                "isActive BOOLEAN DEFAULT 0," +
                "maxGoats INTEGER DEFAULT 10," +
                "activatedOn TEXT," +
                "issuedTo TEXT," +
                "checksum TEXT" + // to self-verify integrity
                ");";

        try (Connection conn = connect();
             Statement stmt = conn.createStatement()) {
            stmt.execute(createTableSQL);
            System.out.println("✅ Secure LicenseT table created successfully.");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the same path fixed in the static block, which may not exist yet if
     * initializeDatabase has not run.
     */
    public static Path getDbPath() {
        return DB_PATH;
    }

    /**
     * Opens a new connection on every call; the caller owns it and must close it. A failure is
     * logged here and then rethrown, so callers still see the SQLException.
     */
    public static Connection connect() throws SQLException {
        try {
            return DriverManager.getConnection(URL);
        } catch (SQLException e) {
            System.out.println("❌ Database connection failed: " + e.getMessage());
            throw e;
        }
    }
    /**
     * Counts only rows with onFarm = 1. A query error is logged and the method returns 0, which
     * callers cannot tell apart from an empty herd.
     */
    public static int getTotalGoats() {
        int count = 0;
        String sql = "SELECT COUNT(*) AS total FROM GoatsT WHERE onFarm = 1"; // only live ones

        try (Connection conn = connect();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            if (rs.next()) {
                // COUNT(*) always returns one row, so rs.next() is only false if the query yields
                // nothing at all.
                count = rs.getInt("total");
            }

            // safeguard — ensure count never negative
            if (count < 0) count = 0;

        } catch (SQLException e) {
            System.err.println("⚠️ Error counting goats: " + e.getMessage());
        }

        return count;
    }

    /**
     * Returns the limit from the first active license row, but only if both stored hashes match
     * recomputed ones. Otherwise, and when there is no active row or a database error occurs, it
     * returns 10.
     */
    public static int getMaxGoats() {
        int defaultLimit = 10; // fallback if no valid license
        int maxGoats = defaultLimit;

        String sql = "SELECT licenseKey, issuedTo, maxGoats, licenseHash, serverSignature, checksum " +
                "FROM LicenseT WHERE isActive = 1 LIMIT 1";

        try (Connection conn = connect();
             PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            // The query has LIMIT 1, so with several active rows only the first one SQLite returns
            // is checked.
            if (rs.next()) {
                String licenseKey = rs.getString("licenseKey");
                String issuedTo = rs.getString("issuedTo");
                int storedMax = rs.getInt("maxGoats");
                String licenseHash = rs.getString("licenseHash");
                String serverSig = rs.getString("serverSignature");
                String checksum = rs.getString("checksum");

                // Recompute expected values
                String computedHash = SecurityUtils.sha256(licenseKey + issuedTo + storedMax);
                // The hash input is the three values concatenated. For example, key "K", issuedTo
                // "F" and max 50 give "KF50". The checksum input chains key, that hash, the
                // signature, max and issuedTo, as in "K" + hash + "" + "50" + "F" when the
                // signature is NULL. A NULL key or issuedTo is concatenated as the text "null".
                String computedChecksum = SecurityUtils.sha256(licenseKey + computedHash +
                        (serverSig == null ? "" : serverSig) + storedMax + issuedTo);

                // Validate integrity
                if (computedHash.equals(licenseHash) && computedChecksum.equals(checksum)) {
                    maxGoats = storedMax;
                } else {
                    System.err.println("⚠️ License integrity failed — reverting to free tier.");
                    // The same open connection is passed in, so the flag is cleared before this
                    // method's try-with-resources closes it.
                    deactivateLicense(conn);
                }
            }

        } catch (SQLException e) {
            System.err.println("⚠️ Database error while checking license: " + e.getMessage());
        }

        // Final sanity check — never allow below default
        if (maxGoats < defaultLimit) {
            maxGoats = defaultLimit;
        }

        return maxGoats;
    }

    /** Called automatically when license validation fails */
    private static void deactivateLicense(Connection conn) {
        // The UPDATE has no WHERE clause, so it clears isActive on every LicenseT row, not just
        // the one that failed the check. A failure is only logged.
        try (PreparedStatement stmt = conn.prepareStatement("UPDATE LicenseT SET isActive = 0")) {
            stmt.executeUpdate();
        } catch (SQLException e) {
            System.err.println("⚠️ Failed to deactivate license: " + e.getMessage());
        }
    }

}
