/*
 * Shows one goat's record card in a JavaFX window and exports it to PDF, CSV or a printer. A
 * caller loads the view and calls setGoatId. That call runs SQL queries through DatabaseHelper and
 * fills the profile labels, three images, a family tree, parent and offspring summaries, the
 * current status, and the health and event tables. The export and print handlers read back what
 * those controls show rather than querying again, so they give full output only after setGoatId
 * has run. Double-clicking a profile image opens it in a modal picture window.
 */
package calriria.controller;

import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import calriria.database.DatabaseHelper;
import calriria.model.BreedingEvent;
import calriria.model.GoatNode;
import calriria.model.Health;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import static calriria.utils.TableExportUtils.csvField;

/**
 * Controller for the goat card view. The FXML loader injects the annotated controls and then calls
 * initialize; setGoatId must be called afterwards to fill them.
 */
public class GoatCardController implements Initializable {

    // Profile fields
    @FXML
    private ImageView goatImage, goatImage1, goatImage2;
    /**
     * Filled by loadGoatDetails. lblSex also decides, in loadOffSpringsAndParturitions, whether
     * children are looked up by father or by mother, and all of these texts are copied into the
     * PDF and CSV exports.
     */
    @FXML
    private Label lblTagNo, lblName, lblBreed, lblAge, lblSex, lblBloodPercentage, lblCurrentStatus;

    // Tree table columns
    @FXML
    private TreeTableView<GoatNode> treeTableView;

    @FXML
    private TreeTableColumn<GoatNode, String> tagCol;
    @FXML
    private TreeTableColumn<GoatNode, String> nameCol;
    @FXML
    private TreeTableColumn<GoatNode, String> sexCol;
    /**
     * Shows the GoatNode relation value, such as Self, Father, Mother or Offspring, which
     * buildFamilyTreeTable sets when it creates each node.
     */
    @FXML
    private TreeTableColumn<GoatNode, String> relationCol;

    // Parent Info
    @FXML
    private Label lblSire, lblDam;

    // Offspring fields
    @FXML
    private Label offSpringsCount, lblParturitions;
    /**
     * Holds the comma-joined offspring tags, or "No offspring" when no child has a usable tag.
     */
    @FXML
    private TextArea txtOffSpringsTags;

    /**
     * Rows come from loadHealthRecords with dates already turned into dd-MM-yyyy text; both
     * exporters walk these rows in their current order.
     */
    @FXML
    private TableView<Health> healthTable;
    @FXML
    private TableColumn<Health, String> colDate;
    @FXML
    private TableColumn<Health, String> colDisease;
    @FXML
    private TableColumn<Health, String> colTreatment;

    /**
     * Rows come from loadEventRecords, newest first. The status label is computed separately in
     * SQL, not from these rows.
     */
    @FXML
    private TableView<BreedingEvent> eventsTable;
    @FXML
    private TableColumn<BreedingEvent, String> colEventDate;
    @FXML
    private TableColumn<BreedingEvent, String> colEventType;
    @FXML
    private TableColumn<BreedingEvent, String> colEventNotes;

    // Menu Buttons
    @FXML
    private MenuItem btnPdfExport;

    @FXML
    private MenuItem btnCsvExport;

    // Buttons
    @FXML
    private Button btnPrint, btnClose;

    /**
     * Classpath resource shown whenever a stored picture is missing, empty or cannot be decoded.
     */
    private static final String DEFAULT_GOAT_IMAGE = "/calriria/view/Goat.jpeg";

    /**
     * One shared effect instance: mouse enter puts it on whichever image view is hovered and mouse
     * exit removes it.
     */
    private final DropShadow hoverShadow = new DropShadow(15, Color.LIMEGREEN);

    /**
     * Key of the goat being shown. Every loader binds it as the query parameter, and it stays 0
     * until setGoatId is called.
     */
    private int goatId;
    /**
     * Reloaded at the start of each loadGoatDetails call. It stays null if the resource has never
     * loaded, and the fallback then only logs.
     */
    private javafx.scene.image.Image defaultImage; // Cached default image

    /**
     * Each tree column unwraps twice: cellData.getValue() is the TreeItem, and its getValue() is
     * the GoatNode whose property is shown, so cells follow that node's properties. The three
     * image views then get a tooltip, a hover effect and double-click handling.
     */
    @Override
    public void initialize(java.net.URL url, java.util.ResourceBundle rb) {
        // Initialize table columns after FXML injection
        tagCol.setCellValueFactory(cellData -> cellData.getValue().getValue().tagNoProperty());
        nameCol.setCellValueFactory(cellData -> cellData.getValue().getValue().nameProperty());
        sexCol.setCellValueFactory(cellData -> cellData.getValue().getValue().sexProperty());
        relationCol.setCellValueFactory(cellData -> cellData.getValue().getValue().relationProperty());

        setupImageBehavior(goatImage);
        setupImageBehavior(goatImage1);
        setupImageBehavior(goatImage2);
    }

    private void setupImageBehavior(ImageView imageView) {
        // A view that is not present in the FXML is skipped so that initialize does not fail on
        // it.
        if (imageView == null) return;

        // Tooltip
        Tooltip tooltip = new Tooltip("Double Click to view Image");
        Tooltip.install(imageView, tooltip);

        // Hover effect
        imageView.setOnMouseEntered(event -> imageView.setEffect(hoverShadow));
        // Clearing the effect on exit keeps the highlight only on the view under the pointer.
        imageView.setOnMouseExited(event -> imageView.setEffect(null));

        // Double-click to open in new window
        imageView.setOnMouseClicked(event -> {
            handleDoubleClick(event);
        });
    }

    private void handleDoubleClick(MouseEvent event) {
        // Only a click count of exactly 2 opens the window; a third quick click reports 3 and
        // opens nothing more.
        if (event.getClickCount() == 2) {
            // The cast holds because setupImageBehavior installs this handler only on ImageViews,
            // so the source is the view that was clicked.
            ImageView clickedImage = (ImageView) event.getSource();
            Image image = clickedImage.getImage();
            openImageInNewWindow(image);
        }
    }

    private void openImageInNewWindow(Image image) {
        // A view without an image, for example one whose default also failed to load, opens
        // nothing.
        if (image == null) return;
        
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/GoatPicture.fxml"));
            Parent root = loader.load();
            // The controller exists only after load(), so setImage has to follow it.
            GoatPictureController controller = loader.getController();
            controller.setImage(image);
            Stage stage = new Stage();
            stage.setTitle("Goat Picture");
            stage.setScene(new Scene(root));
            // Application modality blocks input to the other windows until this one closes. show()
            // returns at once instead of waiting for it.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point after the view is loaded. loadGoatDetails runs first because it sets lblSex,
     * which its own later step loadOffSpringsAndParturitions reads. The health and event tables do
     * not depend on it.
     */
    public void setGoatId(int goatId) {
        this.goatId = goatId;
        loadGoatDetails();
        loadHealthRecords();
        loadEventRecords();
    }

    private void loadGoatDetails() {
        // Load default image
        try {
            // The default must load before setImageFromBlob runs, since that method falls back to
            // it. requireNonNull turns a missing resource into an exception, which is logged, and
            // defaultImage keeps its earlier value.
            defaultImage = new javafx.scene.image.Image(Objects.requireNonNull(getClass().getResourceAsStream(DEFAULT_GOAT_IMAGE)));
        } catch (Exception e) {
            System.err.println("Could not load default image: " + e.getMessage());
        }

        // The LEFT JOIN keeps the goat even without a matching breed; Breed_Name is then null and
        // the breed label shows empty.
        String basicSql = "SELECT g.*, b.Breed_Name FROM GoatsT g LEFT JOIN BreedsT b ON g.Breed_ID = b.Breed_ID WHERE g.Goat_ID = ?";
        try (Connection conn = DatabaseHelper.connect(); PreparedStatement stmt = conn.prepareStatement(basicSql)) {

            stmt.setInt(1, goatId);
            try (ResultSet rs = stmt.executeQuery()) {
                // If no goat has this id, the labels and images keep their previous content, but
                // the tree, parent, offspring and status steps below still run.
                if (rs.next()) {
                    lblTagNo.setText(rs.getString("Tag_No"));
                    lblName.setText(rs.getString("Name"));
                    lblBreed.setText(rs.getString("Breed_Name"));
                    
                    // Format DOB and Age
                    int dateOfBirth = rs.getInt("Date_Of_Birth");
                    // JDBC getInt returns 0 for SQL NULL, and formatDOB and calculateAge both turn
                    // 0 into "Unknown", giving "Unknown (Born: Unknown)".
                    String dobFormatted = formatDOB(dateOfBirth);
                    lblAge.setText(calculateAge(dateOfBirth) + " (Born: " + dobFormatted + ")");
                    
                    lblSex.setText(rs.getString("Sex"));

                    // Handle Blood Percentage
                    int bloodPercent = rs.getInt("Blood_Percentage");
                    // A NULL Blood_Percentage reads as 0 and is shown as "0%".
                    lblBloodPercentage.setText(bloodPercent + "%");

                    // Load goat images
                    setImageFromBlob(rs.getBytes("Profile_Pic"), goatImage);
                    // Each picture column feeds its own view; null or empty bytes show the default
                    // image instead.
                    setImageFromBlob(rs.getBytes("Profile_Pic1"), goatImage1);
                    setImageFromBlob(rs.getBytes("Profile_Pic2"), goatImage2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Build family tree
        buildFamilyTreeTable(goatId);

        // These run after the main query. loadOffSpringsAndParturitions depends on lblSex having
        // been set above.
        loadParentInfo();
        loadOffSpringsAndParturitions();
        loadCurrentStatus();
    }

    private void buildFamilyTreeTable(int goatId) {
        // The root row carries only a caption. It is hidden later, so the goat's own node appears
        // at the top level.
        TreeItem<GoatNode> root = new TreeItem<>(
                new GoatNode("", "Family Tree for Goat ID: " + goatId, "", "Root")
        );

        String goatSql = "SELECT Goat_ID, Tag_No, Name, Sex, Father_ID, Mother_ID FROM GoatsT WHERE Goat_ID = ?";

        // One connection serves this goat's query and all nested parent and offspring lookups,
        // which take it as a parameter and do not close it.
        try (Connection conn = DatabaseHelper.connect(); PreparedStatement goatStmt = conn.prepareStatement(goatSql)) {

            goatStmt.setInt(1, goatId);
            try (ResultSet goatRs = goatStmt.executeQuery()) {
                if (goatRs.next()) {
                    int id = goatRs.getInt("Goat_ID");
                    String tagNo = goatRs.getString("Tag_No");
                    String name = goatRs.getString("Name");
                    String sex = goatRs.getString("Sex");
                    // Father_ID and Mother_ID read as 0 when NULL, so the positive checks below
                    // skip unknown parents.
                    int fatherId = goatRs.getInt("Father_ID");
                    int motherId = goatRs.getInt("Mother_ID");

                    TreeItem<GoatNode> currentGoatNode = new TreeItem<>(
                            new GoatNode(tagNo, name, sex, "Self")
                    );
                    root.getChildren().add(currentGoatNode);

                    // Add parents
                    if (fatherId > 0) {
                        // A parent id with no matching row still yields a node, named "Unknown"
                        // with an empty tag.
                        String fatherName = getGoatName(conn, fatherId);
                        String fatherTag = getGoatTag(conn, fatherId);
                        // The parent's sex text comes from its role, Male for the father and
                        // Female for the mother, not from the parent's own row.
                        currentGoatNode.getChildren().add(
                                new TreeItem<>(new GoatNode(fatherTag, fatherName, "Male", "Father"))
                        );
                    }
                    if (motherId > 0) {
                        String motherName = getGoatName(conn, motherId);
                        String motherTag = getGoatTag(conn, motherId);
                        currentGoatNode.getChildren().add(
                                new TreeItem<>(new GoatNode(motherTag, motherName, "Female", "Mother"))
                        );
                    }

                    // Add offspring
                    List<TreeItem<GoatNode>> offspringNodes = getOffspringTreeItems(conn, id);
                    // Worked example: children with sexes Male, Female and Female give "Offspring
                    // (3)" with Male 1 and Female 2. Matching ignores case, and a child with any
                    // other sex value counts only in the total.
                    long maleCount = offspringNodes.stream().filter(n -> "Male".equalsIgnoreCase(n.getValue().getSex())).count();
                    long femaleCount = offspringNodes.stream().filter(n -> "Female".equalsIgnoreCase(n.getValue().getSex())).count();
                    TreeItem<GoatNode> offspringRoot = new TreeItem<>(
                            new GoatNode("", "Offspring (" + offspringNodes.size() + ") \u2192 Male: " + maleCount + ", Female: " + femaleCount, "", "Offspring")
                    );
                    offspringRoot.getChildren().addAll(offspringNodes);
                    currentGoatNode.getChildren().add(offspringRoot);
                }
            }
        } catch (SQLException e) {
            // On a database error the tree keeps whatever was added before the failure, which may
            // be only the hidden root.
            e.printStackTrace();
        }

        // Expand the root before setting it on the table
        root.setExpanded(true);
        
        // Hide the root node so that the goat's own node is displayed at the top level
        treeTableView.setShowRoot(false);
        
        // Set the root to the TreeTableView
        treeTableView.setRoot(root);

        // Expand all children recursively
        expandAllTreeItems(root);
    }

    /**
     * Returns "Unknown" when the id has no row. The caller's connection is used as given.
     */
    private String getGoatName(Connection conn, int goatId) throws SQLException {
        String sql = "SELECT Name FROM GoatsT WHERE Goat_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, goatId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString("Name") : "Unknown";
            }
        }
    }

    /**
     * Same lookup as getGoatName but for the tag, returning an empty string when no row exists.
     */
    private String getGoatTag(Connection conn, int goatId) throws SQLException {
        String sql = "SELECT Tag_No FROM GoatsT WHERE Goat_ID = ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, goatId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString("Tag_No") : "";
            }
        }
    }

    /**
     * Builds a goat's descendants depth-first. The query matches the id as either father or
     * mother, so it works for any goat. Each child is queried for its own children before the next
     * row is read, so the outer result set stays open while nested statements run on the same
     * connection.
     */
    private List<TreeItem<GoatNode>> getOffspringTreeItems(Connection conn, int goatId) throws SQLException {
        List<TreeItem<GoatNode>> offspringNodes = new ArrayList<>();
        String sql = "SELECT Goat_ID, Tag_No, Name, Sex FROM GoatsT WHERE Father_ID = ? OR Mother_ID = ?";

        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, goatId);
            stmt.setInt(2, goatId);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int childId = rs.getInt("Goat_ID");
                    String tagNo = rs.getString("Tag_No");
                    String name = rs.getString("Name");
                    String sex = rs.getString("Sex");

                    TreeItem<GoatNode> childNode = new TreeItem<>(
                            new GoatNode(tagNo, name, sex, "Offspring")
                    );

                    // Recursively add grandchildren inside a sub-root
                    List<TreeItem<GoatNode>> grandchildren = getOffspringTreeItems(conn, childId);
                    // A child with no children gets no subgroup and stays a plain row. Otherwise
                    // its children are counted as for the top-level group but captioned
                    // "Children".
                    if (!grandchildren.isEmpty()) {
                        long maleCount = grandchildren.stream().filter(n -> "Male".equalsIgnoreCase(n.getValue().getSex())).count();
                        long femaleCount = grandchildren.stream().filter(n -> "Female".equalsIgnoreCase(n.getValue().getSex())).count();
                        TreeItem<GoatNode> grandchildrenRoot = new TreeItem<>(
                                new GoatNode("", "Children (" + grandchildren.size() + ") \u2192 Male: " + maleCount + ", Female: " + femaleCount, "", "Offspring")
                        );
                        grandchildrenRoot.getChildren().addAll(grandchildren);
                        childNode.getChildren().add(grandchildrenRoot);
                    }

                    // Children appear in the order the database returns them, since the query has
                    // no ORDER BY.
                    offspringNodes.add(childNode);
                }
            }
        }
        return offspringNodes;
    }

    /**
     * A self-join on GoatsT resolves both parent ids to tags in one query. The LEFT JOINs keep the
     * row when a parent is missing, which gives a null tag and so "Unknown".
     */
    private void loadParentInfo() {
        String parentSql = "SELECT sire.Tag_No AS Sire_Tag, dam.Tag_No AS Dam_Tag "
                + "FROM GoatsT g "
                + "LEFT JOIN GoatsT sire ON g.Father_ID = sire.Goat_ID "
                + "LEFT JOIN GoatsT dam ON g.Mother_ID = dam.Goat_ID "
                + "WHERE g.Goat_ID = ?";
        try (Connection conn = DatabaseHelper.connect(); 
             PreparedStatement stmt = conn.prepareStatement(parentSql)) {
            
            stmt.setInt(1, goatId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String sireTag = rs.getString("Sire_Tag");
                    String damTag = rs.getString("Dam_Tag");

                    lblSire.setText(sireTag != null ? sireTag : "Unknown");
                    lblDam.setText(damTag != null ? damTag : "Unknown");
                } else {
                    lblSire.setText("Unknown");
                    lblDam.setText("Unknown");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Both labels show "Error" on failure, so a failed lookup differs from a goat without
            // recorded parents.
            lblSire.setText("Error");
            lblDam.setText("Error");
        }
    }

    private void loadCurrentStatus() {
        // latest_event keeps the rows with the goat's greatest Event_Date. Dates are yyyyMMdd
        // integers, so the numeric MAX is the latest day. If two events share that date, the one
        // recorded last (highest Event_ID) is taken. Event names without a WHEN branch pass
        // through unchanged as the status.
        String statusSql = "SELECT CASE "
                + "    WHEN latest_event.Event_Name IS NULL THEN 'No Status' "
                + "    WHEN latest_event.Event_Name = 'Served' THEN 'Pregnant' "
                + "    WHEN latest_event.Event_Name = 'Aborted' THEN 'Recovering' "
                + "    WHEN latest_event.Event_Name = 'Birth' THEN 'Lactating' "
                + "    WHEN latest_event.Event_Name = 'Castrated' THEN 'Castrate' "
                + "    ELSE latest_event.Event_Name END AS Current_Status "
                + "FROM GoatsT g "
                + "LEFT JOIN ( "
                + "    SELECT e1.Goat_ID, e1.Event_Name, e1.Event_Date "
                + "    FROM EventsT e1 "
                + "    INNER JOIN ( "
                + "        SELECT Goat_ID, MAX(Event_Date) AS max_date "
                + "        FROM EventsT "
                + "        GROUP BY Goat_ID "
                + "    ) e2 ON e1.Goat_ID = e2.Goat_ID AND e1.Event_Date = e2.max_date "
                + "        AND e1.Event_ID = (SELECT MAX(e3.Event_ID) FROM EventsT e3 WHERE e3.Goat_ID = e1.Goat_ID AND e3.Event_Date = e1.Event_Date) "
                + ") latest_event ON g.Goat_ID = latest_event.Goat_ID "
                + "WHERE g.Goat_ID = ?";

        try (Connection conn = DatabaseHelper.connect(); 
             PreparedStatement stmt = conn.prepareStatement(statusSql)) {
            
            stmt.setInt(1, goatId);
            try (ResultSet rs = stmt.executeQuery()) {
                // Because of the LEFT JOIN, a row comes back for any existing goat; no row means
                // the id itself is not in GoatsT.
                if (rs.next()) {
                    String status = rs.getString("Current_Status");
                    // The null check gives the same text as the CASE default for a goat without
                    // events.
                    lblCurrentStatus.setText(status != null ? status : "No Status");
                } else {
                    lblCurrentStatus.setText("No Status");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            lblCurrentStatus.setText("Error");
        }
    }

    // Calculates age from a yyyyMMdd date
    private String calculateAge(int dateOfBirth) {
        // 0 is what a NULL birth date reads as in loadGoatDetails, and it means the date is
        // unknown.
        if (dateOfBirth == 0) return "Unknown";
        
        String dobStr = String.valueOf(dateOfBirth);
        // SimpleDateFormat parses leniently by default, so out-of-range month or day digits roll
        // over instead of failing. "Invalid Date" appears only when the text cannot be read at
        // all.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        
        try {
            Date dob = sdf.parse(dobStr);
            // Period.between gives whole years, months and days from birth to today in the system
            // zone; the days are left out of the text.
            Period period = Period.between(
                dob.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                LocalDate.now()
            );
            
            // Show years and months for goats aged 1 year or more
            if (period.getYears() > 0) {
                // Worked example: a period of 2 years and 3 months gives "2 years, 3 months", 0
                // years and 7 months gives "7 months", and a goat under one month shows "0
                // months".
                return period.getYears() + " years, " + period.getMonths() + " months";
            } else {
                // For goats under 1 year, show months
                return period.getMonths() + " months";
            }
        } catch (ParseException e) {
            return "Invalid Date";
        }
    }

    // Loads an image from bytes, falling back to the default image
    private void setImageFromBlob(byte[] bytes, ImageView view) {
        // Null and zero-length arrays both go straight to the default.
        if (bytes != null && bytes.length > 0) {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes)) {
                // An Image built from a stream loads synchronously, so isError is already final
                // when it is checked below.
                javafx.scene.image.Image img = new javafx.scene.image.Image(bis);
                // The view gets the decoded image before the error check, so an undecodable
                // picture is replaced by the default straight after.
                view.setImage(img);
                
                // Check if the image was loaded successfully
                if (img.isError()) {
                    System.err.println("Image failed to load: " + 
                        (img.getException() != null ? img.getException().getMessage() : "Unknown error"));
                    loadDefaultImage(view);
                }
            } catch (Exception e) {
                System.err.println("Exception loading image: " + e.getMessage());
                loadDefaultImage(view);
            }
        } else {
            loadDefaultImage(view);
        }
    }

    // Helper method to load default image
    private void loadDefaultImage(ImageView view) {
        // Without a cached default the view keeps whatever it showed before.
        if (defaultImage != null) {
            view.setImage(defaultImage);
        } else {
            System.err.println("Default image not available");
        }
    }

    // Unified method to load both offspring count + parturitions
    private void loadOffSpringsAndParturitions() {
        // Parturitions count Birth events recorded on this goat's own rows, whatever its sex.
        String parturitionsSql = "SELECT COUNT(*) AS Parturitions FROM EventsT WHERE Goat_ID = ? AND Event_Name = 'Birth'";
        String offspringSqlFather = "SELECT Tag_No FROM GoatsT WHERE Father_ID = ? ORDER BY Tag_No";
        String offspringSqlMother = "SELECT Tag_No FROM GoatsT WHERE Mother_ID = ? ORDER BY Tag_No";

        // Fetch Sex of the current goat
        String sex = lblSex.getText(); // Assumes value is already filled
        // Worked example: "Male", "male" or " M" select the father query, while "Female", an empty
        // label or null select the mother query.
        boolean isMale = sex != null && sex.trim().toUpperCase().startsWith("M");

        String offspringSql = isMale ? offspringSqlFather : offspringSqlMother;

        try (Connection conn = DatabaseHelper.connect()) {
            // 1. Load Parturitions
            try (PreparedStatement stmt = conn.prepareStatement(parturitionsSql)) {
                stmt.setInt(1, goatId);
                try (ResultSet rs = stmt.executeQuery()) {
                    // COUNT(*) returns a single row, so the 0 fallback applies only if the driver
                    // returns none.
                    lblParturitions.setText(String.valueOf(rs.next() ? rs.getInt("Parturitions") : 0));
                }
            }

            // 2. Load Offspring Tags
            try (PreparedStatement stmt = conn.prepareStatement(offspringSql)) {
                stmt.setInt(1, goatId);
                try (ResultSet rs = stmt.executeQuery()) {
                    List<String> tags = new ArrayList<>();
                    while (rs.next()) {
                        String tag = rs.getString("Tag_No");
                        // Null or blank tags are dropped, so this count can be lower than the
                        // offspring total in the family tree, which also matches children through
                        // either parent.
                        if (tag != null && !tag.isBlank()) {
                            tags.add(tag);
                        }
                    }

                    offSpringsCount.setText(String.valueOf(tags.size()));
                    // Tags keep the query's Tag_No order and are joined as "tag1, tag2, ...".
                    txtOffSpringsTags.setText(tags.isEmpty() ? "No offspring" : String.join(", ", tags));
                }
            }
        } catch (Exception e) {
            // One catch covers both queries, so a failure in the second also replaces an already
            // shown parturition count with "Error".
            e.printStackTrace();
            offSpringsCount.setText("Error");
            lblParturitions.setText("Error");
            txtOffSpringsTags.setText("Error loading offspring");
        }
    }

    /**
     * Shared by the birth, health and event dates. It turns a yyyyMMdd integer into dd-MM-yyyy
     * text, and 0 means unknown.
     */
    private String formatDOB(int dateInt) {
        if (dateInt == 0) return "Unknown";
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd");
            Date date = parser.parse(String.valueOf(dateInt));
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            return formatter.format(date);
        } catch (ParseException e) {
            return "Invalid Date";
        }
    }
    
    private void loadHealthRecords() {
        ObservableList<Health> data = FXCollections.observableArrayList();
        // DESC on a yyyyMMdd integer sorts newest first, because the digits run from year down to
        // day.
        String sql = "SELECT Health_Date, Disease, Drug_Given FROM HealthT WHERE Goat_ID = ? ORDER BY Health_Date DESC";
        
        try (Connection conn = DatabaseHelper.connect(); 
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setInt(1, goatId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int healthDateInt = rs.getInt("Health_Date");
                    // The date is formatted once here; the table, the PDF and the CSV all show
                    // this text.
                    String formattedDate = formatDOB(healthDateInt);
                    
                    data.add(new Health(
                            formattedDate,
                        rs.getString("Disease"),
                        rs.getString("Drug_Given")
                    ));
                }
            }

            // PropertyValueFactory finds each named value on Health by reflection, through a
            // property method such as healthDateProperty() or a getter such as getHealthDate().
            colDate.setCellValueFactory(new PropertyValueFactory<>("healthDate"));
            colDisease.setCellValueFactory(new PropertyValueFactory<>("disease"));
            colTreatment.setCellValueFactory(new PropertyValueFactory<>("drugGiven"));

            // setItems runs only if the query succeeded; on an error the table keeps its previous
            // rows.
            healthTable.setItems(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadEventRecords() {
        ObservableList<BreedingEvent> data = FXCollections.observableArrayList();
        // Sorting on the full stamp orders events by time, newest first, even within the same day.
        String sql = "SELECT Event_Date, Event_Name, Notes FROM EventsT WHERE Goat_ID = ? ORDER BY Event_Date DESC";
        
        try (Connection conn = DatabaseHelper.connect(); 
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            
            stmt.setInt(1, goatId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Event dates are yyyyMMddHHmmss; the yyyyMMdd part is formatted.
                    int eventDateInt = (int) (rs.getLong("Event_Date") / 1000000);
                    // Dividing by 1000000 drops the six trailing HHmmss digits and leaves a
                    // yyyyMMdd value that fits in an int.
                    String formattedDate = formatDOB(eventDateInt);
                    
                    data.add(new BreedingEvent(
                            formattedDate,
                        rs.getString("Event_Name"),
                        rs.getString("Notes")
                    ));
                }
            }

            colEventDate.setCellValueFactory(new PropertyValueFactory<>("eventDate"));
            colEventType.setCellValueFactory(new PropertyValueFactory<>("eventName"));
            colEventNotes.setCellValueFactory(new PropertyValueFactory<>("notes"));

            eventsTable.setItems(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @FXML
    private void onClickExportPDF(ActionEvent event) {
        // Get the stage from the event source (the menu item)
        javafx.stage.Window window = ((MenuItem) event.getSource()).getParentPopup().getOwnerWindow();
        // The menu item's popup is owned by the card's window, which is cast to Stage to own the
        // file chooser.
        exportToPDF((Stage) window);
    }
    

    /**
     * Asks for a save path, then writes the profile, parent and offspring summary, family tree
     * snapshot and both tables into an A4 PDF with iText. All content comes from the controls'
     * current text and rows. Images are written to temporary PNG files and loaded into iText by
     * path.
     */
    private void exportToPDF(Stage stage) {
        try {
            javafx.stage.FileChooser fileChooser = new javafx.stage.FileChooser();
            fileChooser.setTitle("Save Goat Card PDF");
            fileChooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
            fileChooser.setInitialFileName("GoatCard_" + lblTagNo.getText() + ".pdf");

            // File chooser opens
            java.io.File saveFile = fileChooser.showSaveDialog(stage);
            // Closing the dialog without choosing returns null, and nothing is written.
            if (saveFile == null) {
                System.out.println("Export cancelled.");
                return;
            }

            // Create PDF document
            Document document = new Document(PageSize.A4, 50, 50, 50, 50);
            // The PdfWriter binds the document to the file stream, and open() must come before any
            // add. The page has margins of 50 on each side.
            PdfWriter.getInstance(document, new java.io.FileOutputStream(saveFile));
            document.open();

            // ---- Fonts ----
            com.itextpdf.text.Font titleFont = new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.HELVETICA, 18, com.itextpdf.text.Font.BOLD);
            com.itextpdf.text.Font sectionFont = new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.HELVETICA, 14, com.itextpdf.text.Font.BOLD);
            com.itextpdf.text.Font normalFont = new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.HELVETICA, 12);

            // ---- Header ----
            Paragraph header = new Paragraph("\ud83d\udc10 Goat Card", titleFont);
            header.setAlignment(Element.ALIGN_CENTER);
            document.add(header);
            // A paragraph holding one space serves as a blank line between sections.
            document.add(new Paragraph(" "));

            // ---- Date ----
            String currentDate = new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date());
            Paragraph date = new Paragraph("Date: " + currentDate, new com.itextpdf.text.Font(com.itextpdf.text.Font.FontFamily.HELVETICA, 10, com.itextpdf.text.Font.ITALIC));
            date.setAlignment(Element.ALIGN_RIGHT);
            document.add(date);
            document.add(Chunk.NEWLINE);

            // ---- Profile Section ----
            PdfPTable profileTable = new PdfPTable(2);
            profileTable.setWidthPercentage(100);
            // Relative widths of 2 to 1 give the text column two thirds of the width and the image
            // one third.
            profileTable.setWidths(new float[]{2, 1});

            // Left Column (Goat Info)
            PdfPCell textCell = new PdfPCell();
            textCell.setBorder(PdfPCell.NO_BORDER);
            textCell.addElement(new Paragraph("Tag No: " + lblTagNo.getText(), normalFont));
            textCell.addElement(new Paragraph("Name: " + lblName.getText(), normalFont));
            textCell.addElement(new Paragraph("Breed: " + lblBreed.getText(), normalFont));
            textCell.addElement(new Paragraph("Age: " + lblAge.getText(), normalFont));
            textCell.addElement(new Paragraph("Sex: " + lblSex.getText(), normalFont));
            textCell.addElement(new Paragraph("Blood %: " + lblBloodPercentage.getText(), normalFont));
            textCell.addElement(new Paragraph("Current Status: " + lblCurrentStatus.getText(), normalFont));
            profileTable.addCell(textCell);

            // Right Column (Goat Image)
            PdfPCell imageCell = new PdfPCell();
            imageCell.setBorder(PdfPCell.NO_BORDER);
            try {
                // The snapshot renders the view as shown, so the default picture appears in the
                // PDF when no stored one exists.
                WritableImage goatSnap = goatImage.snapshot(new SnapshotParameters(), null);
                BufferedImage goatImg = SwingFXUtils.fromFXImage(goatSnap, null);
                File goatFile = java.io.File.createTempFile("goatPic", ".png");
                goatFile.deleteOnExit();
                ImageIO.write(goatImg, "png", goatFile);
                com.itextpdf.text.Image pdfGoatImg = com.itextpdf.text.Image.getInstance(goatFile.getAbsolutePath());
                // scaleToFit keeps the aspect ratio inside a 200 by 200 point box.
                pdfGoatImg.scaleToFit(200, 200);
                imageCell.addElement(pdfGoatImg);
            } catch (Exception ex) {
                // Any failure leaves the image cell empty, but the cell is still added, so the
                // two-column row stays complete.
                System.out.println("No goat image found.");
            }
            profileTable.addCell(imageCell);

            document.add(profileTable);
            document.add(new Paragraph(" "));

            // ---- Parent Info ----
            document.add(new Paragraph("Sire: " + lblSire.getText(), normalFont));
            document.add(new Paragraph("Dam: " + lblDam.getText(), normalFont));
            document.add(new Paragraph("Parturitions: " + lblParturitions.getText(), normalFont));
            document.add(new Paragraph("Offspring Count: " + offSpringsCount.getText(), normalFont));
            document.add(new Paragraph("Offspring Tags: " + txtOffSpringsTags.getText(), normalFont));
            document.add(new Paragraph(" "));

            // ---- Family Tree (TreeTableView Snapshot) ----
            expandAllTreeItems(treeTableView.getRoot());

            // The tree is expanded just before this, so the snapshot shows every node that fits in
            // the view at its current on-screen size.
            WritableImage snapshot = treeTableView.snapshot(new SnapshotParameters(), null);
            BufferedImage awtImg = SwingFXUtils.fromFXImage(snapshot, null);

            File imgFile = java.io.File.createTempFile("familyTree", ".png");
            // deleteOnExit removes the temporary file only when the JVM exits.
            imgFile.deleteOnExit();
            javax.imageio.ImageIO.write(awtImg, "png", imgFile);

            com.itextpdf.text.Image pdfImage = com.itextpdf.text.Image.getInstance(imgFile.getAbsolutePath());
            pdfImage.scaleToFit(400, 400);
            document.add(new Paragraph("Family Tree", sectionFont));
            document.add(pdfImage);
            document.add(new Paragraph(" "));

            // ---- Health Records ----
            document.add(new Paragraph("Health Records", sectionFont));
            PdfPTable healthTablePdf = new PdfPTable(3);
            healthTablePdf.setWidthPercentage(100);
            // Three equal columns, each a third of the table width.
            healthTablePdf.setWidths(new float[]{2, 2, 2});
            healthTablePdf.addCell("Date");
            healthTablePdf.addCell("Disease");
            healthTablePdf.addCell("Drug Given");

            for (Health h : healthTable.getItems()) {
                healthTablePdf.addCell(h.getHealthDate());
                healthTablePdf.addCell(h.getDisease());
                healthTablePdf.addCell(h.getDrugGiven());
            }
            document.add(healthTablePdf);
            document.add(new Paragraph(" "));

            // ---- Event Records ----
            document.add(new Paragraph("Events", sectionFont));
            PdfPTable eventsTablePdf = new PdfPTable(3);
            eventsTablePdf.setWidthPercentage(100);
            // Notes get the widest column, 3 of the 7 width parts.
            eventsTablePdf.setWidths(new float[]{2, 2, 3});
            eventsTablePdf.addCell("Date");
            eventsTablePdf.addCell("Event");
            eventsTablePdf.addCell("Notes");

            for (BreedingEvent e : eventsTable.getItems()) {
                eventsTablePdf.addCell(e.getEventDate());
                eventsTablePdf.addCell(e.getEventName());
                eventsTablePdf.addCell(e.getNotes());
            }
            document.add(eventsTablePdf);

            // Close
            document.close();
            // close() writes the final structure of the file. An exception thrown earlier skips it
            // and lands in the catch below.
            System.out.println("PDF Exported to " + saveFile.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Exporting Goat Card to PDF...");
    }

    /**
     * Expands the item and all its descendants. A null item, as when the table has no root, does
     * nothing.
     */
    private void expandAllTreeItems(TreeItem<?> item) {
        if (item != null) {
            item.setExpanded(true);
            for (TreeItem<?> child : item.getChildren()) {
                expandAllTreeItems(child);
            }
        }
    }


    /**
     * Writes three sections separated by blank lines: a title, a header and one goat row; then the
     * health rows; then the event rows. Every data value goes through csvField, while the fixed
     * header rows are written as they are.
     */
    @FXML
    private void onClickExportCSV() {
       
            try {
                FileChooser chooser = new FileChooser();
                chooser.setTitle("Save Goat Card CSV");
                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
                chooser.setInitialFileName("GoatCard_" + lblTagNo.getText() + ".csv");

                // The dialog is owned by the card's window, reached through the scene of the tag
                // label.
                File file = chooser.showSaveDialog(lblTagNo.getScene().getWindow());
                if (file == null) {
                    System.out.println("Export cancelled.");
                    return;
                }

                // try-with-resources closes the writer, flushing all rows, before the success
                // message is printed.
                try (FileWriter writer = new FileWriter(file)) {
                    // --- Goat Details ---
                    writer.write(csvField("Goat Card for " + lblName.getText()) + "\n");
                    writer.write("Tag,Name,Breed,Age,Sex,Blood%,Status\n");
                    writer.write(csvField(lblTagNo.getText()) + "," + csvField(lblName.getText()) + "," + csvField(lblBreed.getText()) + ","
                            + csvField(lblAge.getText()) + "," + csvField(lblSex.getText()) + "," + csvField(lblBloodPercentage.getText()) + ","
                            + csvField(lblCurrentStatus.getText()) + "\n\n");

                    // --- Health Records ---
                    writer.write("Health Records\n");
                    writer.write("Date,Disease,Treatment\n");
                    for (Health h : healthTable.getItems()) {
                        writer.write(csvField(h.getHealthDate()) + "," + csvField(h.getDisease()) + "," + csvField(h.getDrugGiven()) + "\n");
                    }
                    writer.write("\n");

                    // --- Event Records ---
                    writer.write("Events\n");
                    writer.write("Date,Event,Notes\n");
                    for (BreedingEvent e : eventsTable.getItems()) {
                        writer.write(csvField(e.getEventDate()) + "," + csvField(e.getEventName()) + "," + csvField(e.getNotes()) + "\n");
                    }
                }

                System.out.println("CSV Exported to " + file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("Exporting Goat Card to CSV...");

    }

    @FXML
    private void onClickPrint() {
        // createPrinterJob returns null when no printer is available, and then nothing happens.
        javafx.print.PrinterJob job = javafx.print.PrinterJob.createPrinterJob();
        if (job == null) {
            return;
        }
        // Cancelling the print dialog returns before any pane is expanded or any scale is applied.
        boolean proceed = job.showPrintDialog(lblTagNo.getScene().getWindow());
        if (!proceed) {
            return;
        }
        // Expand all TitledPanes / Accordions before printing
        expandAllPanes(lblTagNo.getScene().getRoot());

        // Portrait A4 with the printer's default margins sets the printable area used for scaling.
        javafx.print.PageLayout pageLayout =
                job.getPrinter().createPageLayout(
                        javafx.print.Paper.A4,
                        javafx.print.PageOrientation.PORTRAIT,
                        javafx.print.Printer.MarginType.DEFAULT
                );

        // Scale to fit page
        double scaleX = pageLayout.getPrintableWidth() / lblTagNo.getScene().getRoot().getBoundsInParent().getWidth();
        double scaleY = pageLayout.getPrintableHeight() / lblTagNo.getScene().getRoot().getBoundsInParent().getHeight();
        // The smaller ratio keeps the aspect ratio so that the whole card fits. Worked example: a
        // printable area of 500 by 700 against a 1000 by 1000 root gives 0.5 and 0.7, so 0.5 is
        // used.
        double scale = Math.min(scaleX, scaleY);
        lblTagNo.getScene().getRoot().getTransforms().add(new javafx.scene.transform.Scale(scale, scale));

        // printPage renders with the scale applied. Afterwards the root's transform list is
        // cleared entirely, which removes the added scale along with any other transform on the
        // root.
        boolean success = job.printPage(pageLayout, lblTagNo.getScene().getRoot());
        // Reset scaling after printing
        lblTagNo.getScene().getRoot().getTransforms().clear();

        // The job is ended only after the page has printed.
        if (success) {
            job.endJob();
            System.out.println("Printing successful");
        }
        System.out.println("Printing Goat Card...");
    }

    /**
     * Recursively expand all TitledPane and Accordion nodes
     */
    private void expandAllPanes(javafx.scene.Node node) {
        if (node instanceof TitledPane) {
            ((TitledPane) node).setExpanded(true);
        }
        if (node instanceof Accordion) {
            ((Accordion) node).getPanes().forEach(p -> p.setExpanded(true));
        }
        // Recursing through every Parent's children reaches nested panes anywhere in the scene;
        // they stay expanded after printing.
        if (node instanceof javafx.scene.Parent) {
            ((javafx.scene.Parent) node).getChildrenUnmodifiable().forEach(this::expandAllPanes);
        }
    }

    @FXML
    private void onClickClose() {
        // Closes the card's own stage, found through the scene of the tag label.
        Stage stage = (Stage) lblTagNo.getScene().getWindow();
        stage.close();
    }

}
