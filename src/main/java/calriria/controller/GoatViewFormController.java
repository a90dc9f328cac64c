package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.BreedingEvent;
import calriria.model.Health;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.chrono.ChronoLocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Read-only view of one goat: details, up to three pictures, breeding history and health history.
 * Each load method opens its own connection.
 */
public class GoatViewFormController {

	private int motherGoatId;
	private int fatherGoatId;

	@FXML
	private Label lblTagNo;
	@FXML
	private Label lblName;
	@FXML
	private Label lblDOB;
	@FXML
	private Label lblSex;
	@FXML
	private Label lblColor;
	@FXML
	private Label lblBreedID;
	@FXML
	private Label lblBlood;
	@FXML
	private Label lblFlockID;
	@FXML
	private Label lblOrigin;
	@FXML
	private Label lblWeight;
	@FXML
	private Label lblFatherTag;
	@FXML
	private Label lblMotherTag;
	@FXML
	private Label lblEntryDate;
	@FXML
	private Label lblSource;
	@FXML
	private Label lblStatus;
	@FXML
	private Label lblNotes;
	@FXML
	private Label lblPrice;
	@FXML
	private Label lblIsArchived;
	@FXML
	private Label lblGoatID;
	@FXML
	private Button btnBack;
	@FXML
	private Button btnForward;
	@FXML
	private Button printReport;

	@FXML
	private ImageView mainImageView; // Large version image
	@FXML
	private ImageView thumbNail1;
	@FXML
	private ImageView thumbNail2;
	@FXML
	private ImageView thumbNail3;

	@FXML
	private TableView<Health> HealthT;
	@FXML
	private TableColumn<Health, Integer> colHealthID;
	@FXML
	private TableColumn<Health, String> colHealthDate;
	@FXML
	private TableColumn<Health, String> colHealthTarget;
	@FXML
	private TableColumn<Health, String> colHealthMeasure;
	@FXML
	private TableColumn<Health, String> colAction;
	@FXML
	private TableColumn<Health, String> colDisease;
	@FXML
	private TableColumn<Health, String> colSigns;
	@FXML
	private TableColumn<Health, String> colCBS;
	@FXML
	private TableColumn<Health, String> colWeight;
	@FXML
	private TableColumn<Health, String> colDrugGiven;
	@FXML
	private TableColumn<Health, String> colDosage;
	@FXML
	private TableColumn<Health, String> colHealthNotes;

	@FXML
	private TableView<BreedingEvent> breedingTable;
	@FXML
	private TableColumn<BreedingEvent, Integer> colEventID;
	@FXML
	private TableColumn<BreedingEvent, String> colEventDate;
	@FXML
	private TableColumn<BreedingEvent, String> colEventName;
	@FXML
	private TableColumn<BreedingEvent, String> colMoreInfo;
	@FXML
	private TableColumn<BreedingEvent, String> colNotes;
	@FXML
	private TableColumn<BreedingEvent, String> colStatus;
	@FXML
	private ChronoLocalDate dueDate;
	@FXML
	private TableColumn<BreedingEvent, Integer> countDown;

	public GoatListController goatListController;

	/**
	 * Fills the detail labels and thumbnails for goatId. If no row matches, nothing on screen
	 * changes.
	 */
	public void loadGoatDetails(int goatId) {
		// Breed, flock, supplier and parents are left joins, so a goat missing any of them still
		// returns a row.
		String sql = "SELECT g.Goat_ID, g.Tag_No, g.Name, g.Date_Of_Birth, g.Sex, g.Colour, g.Date_Acquired, "
				+ "b.Breed_Name, g.Blood_Percentage, f.Flock_Name, " + "g.Birth_Weight, "
				+ "mother.Goat_ID AS Mother_ID, mother.Tag_No AS Mother_Tag_No, " + // Select ID and Tag_No for mother
				"father.Goat_ID AS Father_ID, father.Tag_No AS Father_Tag_No, " + // Select ID and Tag_No for father
				"s.Supplier_Name, g.Notes, g.Profile_Pic, g.Profile_Pic1, g.Profile_Pic2 " + "FROM GoatsT g "
				+ "LEFT JOIN BreedsT b ON g.Breed_ID = b.Breed_ID " + "LEFT JOIN FlocksT f ON g.Flock_ID = f.Flock_ID "
				+ "LEFT JOIN GoatsT mother ON g.Mother_ID = mother.Goat_ID "
				+ "LEFT JOIN GoatsT father ON g.Father_ID = father.Goat_ID "
				+ "LEFT JOIN SuppliersT s ON g.Supplier_ID = s.Supplier_ID " + "WHERE g.Goat_ID = ?";

		try (Connection conn = DatabaseHelper.connect(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.setInt(1, goatId);
			// The ResultSet is closed along with the statement when the try block ends.
			ResultSet rs = pstmt.executeQuery();

			if (rs.next()) {
				// Set basic fields for the goat
				int IDInt = rs.getInt("Goat_ID");
				lblGoatID.setText(String.valueOf(IDInt));

				lblTagNo.setText(rs.getString("Tag_No"));
				lblName.setText(rs.getString("Name"));

				int dobInt = rs.getInt("Date_Of_Birth");
				lblDOB.setText(Objects.toString(convertIntToDate(dobInt), "Unknown"));

				lblSex.setText(rs.getString("Sex"));
				lblColor.setText(rs.getString("Colour"));

				lblBreedID.setText(rs.getString("Breed_Name"));
				lblBlood.setText(rs.getString("Blood_Percentage"));
				lblFlockID.setText(rs.getString("Flock_Name"));

				double weightDouble = rs.getDouble("Birth_Weight");
				lblWeight.setText(String.valueOf(weightDouble));

				int entryDateInt = rs.getInt("Date_Acquired");
				lblEntryDate.setText(Objects.toString(convertIntToDate(entryDateInt), "Unknown"));

				lblSource.setText("Source: " + rs.getString("Supplier_Name"));
				lblNotes.setText("Notes: " + rs.getString("Notes"));

				// Retrieve and set mother's ID & Tag_No
				motherGoatId = rs.getInt("Mother_ID");
				fatherGoatId = rs.getInt("Father_ID");

				String motherTagNo = rs.getString("Mother_Tag_No");
				String fatherTagNo = rs.getString("Father_Tag_No");

				lblMotherTag.setText((motherTagNo != null) ? motherTagNo : "N/A");
				lblFatherTag.setText((fatherTagNo != null) ? fatherTagNo : "N/A");

				setImageFromResultSet(rs, "Profile_Pic", thumbNail1);
				setImageFromResultSet(rs, "Profile_Pic1", thumbNail2);
				setImageFromResultSet(rs, "Profile_Pic2", thumbNail3);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects yyyyMMdd packed in an int: /10000 keeps the first four digits, (%10000)/100 the
	 * middle two, %100 the last two. A NULL column read through getInt arrives as 0, giving month
	 * 0; that and any other impossible date give null.
	 */
	private LocalDate convertIntToDate(int dateAsInt) {
		int year = dateAsInt / 10000; // Extract the year (YYYY)
		int month = (dateAsInt % 10000) / 100; // Extract the month (MM)
		int day = dateAsInt % 100; // Extract the day (DD)

		try {
			return LocalDate.of(year, month, day); // Return LocalDate object
		} catch (DateTimeException e) {
			return null;
		}
	}

	/**
	 * The value must have exactly 14 digits (yyyyMMddHHmmss). Anything else, such as 0 from a
	 * NULL column, gives null.
	 */
	private LocalDateTime convertLongToDateTime(long dateTimeAsLong) {
		// Convert the long to a string
		String str = String.valueOf(dateTimeAsLong);

		// Define a formatter for yyyyMMddHHmmss
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

		// Parse the string into a LocalDateTime object
		try {
			return LocalDateTime.parse(str, formatter);
		} catch (DateTimeException e) {
			return null;
		}
	}

	/**
	 * Always leaves imageView either showing a decoded picture or cleared, so a previous goat's
	 * picture never lingers.
	 */
	private void setImageFromResultSet(ResultSet rs, String columnLabel, ImageView imageView) {
		try {
			// Get the byte array from the ResultSet
			byte[] imageBytes = rs.getBytes(columnLabel);

			// Check if the byte array is valid (not null and has length > 0)
			if (imageBytes != null && imageBytes.length > 0) {
				// Convert byte array to ByteArrayInputStream
				ByteArrayInputStream bis = new ByteArrayInputStream(imageBytes);

				// Create an Image object from the byte stream
				Image image = new Image(bis);

				// Ensure the image is valid before setting it to the ImageView
				if (image.getWidth() > 0 && image.getHeight() > 0) {
					imageView.setImage(image);
				} else {
					System.out.println("Invalid image data in column: " + columnLabel);
					imageView.setImage(null); // Set to null if invalid
				}
			} else {
				System.out.println("No image found in column: " + columnLabel);
				imageView.setImage(null); // Set to null if no valid image data is found
			}

		} catch (Exception e) {
			System.out.println("Error loading image from column: " + columnLabel);
			e.printStackTrace();
			imageView.setImage(null); // Handle the error by clearing the image
		}
	}

	// Open full-screen image in a new window
	private void openFullScreenImage(Image image) {
		// A null image happens when the thumbnail had no picture or failed to decode.
		if (image == null)
			return; // Do nothing if the image is null

		// Create a new stage for full-screen viewing
		Stage stage = new Stage();
		// Application-modal blocks input to the other windows of this application until this one
		// closes. show() returns at once.
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setTitle("Full-Screen Image");

		// Create an ImageView for the full-screen image
		ImageView fullImageView = new ImageView(image);
		// Preserving the ratio keeps the whole picture inside the fit box rather than stretching
		// it to both limits.
		fullImageView.setPreserveRatio(true);
		fullImageView.setSmooth(true);
		fullImageView.setCache(true);
		fullImageView.setStyle("-fx-background-color: black;"); // Optional styling

		// Get the screen size to lock the image to fit the screen
		Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();

		// Fit the image to the screen size minus a small padding
		fullImageView.setFitWidth(screenBounds.getWidth() - 100); // Padding of 100px
		fullImageView.setFitHeight(screenBounds.getHeight() - 100); // Padding of 100px

		// Create a StackPane to center the ImageView
		StackPane root = new StackPane(fullImageView);
		root.setStyle("-fx-background-color: black;"); // Background for full-screen

		// Set the size of the scene to be slightly smaller than the screen
		Scene scene = new Scene(root, screenBounds.getWidth() * 0.8, screenBounds.getHeight() * 0.8);
		stage.setScene(scene);
		stage.show();
	}

	public void setGoatListController(GoatListController controller) {
		this.goatListController = controller;
	}

	public void initialize() {
		// Set up the table cell mapping for the breedingTable columns (Breeding History
		// tab)
		colEventID.setCellValueFactory(new PropertyValueFactory<>("eventId"));
		colEventDate.setCellValueFactory(new PropertyValueFactory<>("eventDate"));
		colEventName.setCellValueFactory(new PropertyValueFactory<>("eventName"));
		colMoreInfo.setCellValueFactory(new PropertyValueFactory<>("moreInfo"));
		colNotes.setCellValueFactory(new PropertyValueFactory<>("notes"));
		colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));

		// Set up the table cell mapping for the HealthT columns (Health History tab)
		colHealthID.setCellValueFactory(new PropertyValueFactory<>("healthId"));
		colHealthDate.setCellValueFactory(new PropertyValueFactory<>("healthDate"));
		colHealthTarget.setCellValueFactory(new PropertyValueFactory<>("healthTarget"));
		colHealthMeasure.setCellValueFactory(new PropertyValueFactory<>("healthMeasure"));
		colAction.setCellValueFactory(new PropertyValueFactory<>("action"));
		colDisease.setCellValueFactory(new PropertyValueFactory<>("disease"));
		colSigns.setCellValueFactory(new PropertyValueFactory<>("signs"));
		colCBS.setCellValueFactory(new PropertyValueFactory<>("cbs"));
		colWeight.setCellValueFactory(new PropertyValueFactory<>("weight"));
		colDrugGiven.setCellValueFactory(new PropertyValueFactory<>("drugGiven"));
		colDosage.setCellValueFactory(new PropertyValueFactory<>("dosage"));
		colHealthNotes.setCellValueFactory(new PropertyValueFactory<>("healthNotes"));

		// Set event handlers for thumbnails to change the mainImageView
		thumbNail1.setOnMouseClicked(event -> {
			mainImageView.setImage(thumbNail1.getImage());
		});

		thumbNail2.setOnMouseClicked(event -> {
			mainImageView.setImage(thumbNail2.getImage());
		});

		thumbNail3.setOnMouseClicked(event -> {
			mainImageView.setImage(thumbNail3.getImage());
		});

		// Double-click handler for opening the full-screen image window
		thumbNail1.setOnMouseClicked(event -> {
			// A double click first delivers a click with count 1, so the main image is swapped
			// before the full-screen window opens on the second click.
			if (event.getClickCount() == 1) {
				mainImageView.setImage(thumbNail1.getImage());
			} else if (event.getClickCount() == 2) {
				openFullScreenImage(thumbNail1.getImage());
			}
		});

		thumbNail2.setOnMouseClicked(event -> {
			if (event.getClickCount() == 1) {
				mainImageView.setImage(thumbNail2.getImage());
			} else if (event.getClickCount() == 2) {
				openFullScreenImage(thumbNail2.getImage());
			}
		});

		thumbNail3.setOnMouseClicked(event -> {
			if (event.getClickCount() == 1) {
				mainImageView.setImage(thumbNail3.getImage());
			} else if (event.getClickCount() == 2) {
				openFullScreenImage(thumbNail3.getImage());
			}
		});

		// Double-click handler on main image to open full-screen version
		mainImageView.setOnMouseClicked(event -> {
			if (event.getClickCount() == 2) {
				openFullScreenImage(mainImageView.getImage());
			}
		});
	}

	public void loadBreedingEvents(int goatId) {
		ObservableList<BreedingEvent> eventList = FXCollections.observableArrayList();
		// Matches the goat both as the doe (Goat_ID) and as the buck (MaleGoatID), so a male's
		// history lists the services he took part in.
		String sql = "SELECT Event_ID, Event_Date, Goat_ID, Event_Name, MaleGoatID, More_Info, Notes "
				+ "FROM EventsT WHERE Goat_ID = ? OR MaleGoatID = ?";

		try (Connection conn = DatabaseHelper.connect(); PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setInt(1, goatId);
			stmt.setInt(2, goatId);
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				int eventId = rs.getInt("Event_ID");
				long dateAsLong = rs.getLong("Event_Date");
				String goatIdText = rs.getString("Goat_ID");
				String eventName = rs.getString("Event_Name");
				String moreInfo = rs.getString("More_Info"); // Fetch the more info field
				String notes = rs.getString("Notes");

				// Convert the long date to LocalDateTime for display format
				LocalDateTime eventDate = convertLongToDateTime(dateAsLong);
				// hh with a gives a 12-hour clock with an AM/PM marker.
				String formattedDate = eventDate == null ? "Unknown" : eventDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy hh:mm a"));

				// Calculate status based on the eventName and days since the event; an unknown
				// date is past every window.
				long daysSince = eventDate == null ? Long.MAX_VALUE : ChronoUnit.DAYS.between(eventDate.toLocalDate(), LocalDate.now());
				String status = "";

				// Windows in days since the event: served under 150 shows Pregnant (for the doe,
				// not the buck), birth under 90 shows Lactating, aborted under 30 shows Recovering.
				// Castrated always shows Castrate. Anything else, or an event past its window, is
				// blank.
				switch (eventName.toLowerCase()) {
				case "served":
					if (daysSince < 150 && rs.getInt("Goat_ID") == goatId) {
						status = "Pregnant";
					}
					break;
				case "birth":
					if (daysSince < 90) {
						status = "Lactating";
					}
					break;
				case "aborted":
					if (daysSince < 30) {
						status = "Recovering";
					}
					break;
				case "castrated":
					status = "Castrate";
					break;
				default:
					status = ""; // Default to blank if no specific status is determined
					break;
				}

// Formatting the dueDate as a String if it's not null
				String formattedDueDate = (dueDate != null) ? dueDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))
						: "";

// Calculating the countdown in days left
				String countDown = "";
				if (dueDate != null && !LocalDate.now().isAfter(dueDate)) {
					long daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), dueDate);
					countDown = daysLeft + " days";
				}

// Add the breeding event with the status and other details
				eventList.add(new BreedingEvent(eventId, formattedDate, goatIdText, eventName, moreInfo, notes, status,
						formattedDueDate, countDown));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Set the data into the TableView
		breedingTable.setItems(eventList);
	}

	public void loadHealthRecords(int goatId) {
        ObservableList<Health> healthList = FXCollections.observableArrayList();
        // Health_Date is stored as a yyyyMMdd int and shown as dd MMM yyyy.
        String sql = "SELECT * FROM HealthT WHERE Goat_ID = ?";

        try (Connection conn = DatabaseHelper.connect(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setInt(1, goatId); // Set the Goat_ID parameter
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                // Retrieve the date as an int (in yyyyMMdd format)
                int dateAsInt = rs.getInt("Health_Date");

                // Convert the int date to a LocalDate
                LocalDate date = convertIntToDate(dateAsInt);

                // Format the date in a more readable format
                String formattedDate = date == null ? "Unknown" : date.format(DateTimeFormatter.ofPattern("dd MMM yyyy"));

                healthList.add(new Health(
                        rs.getInt("Health_ID"),  // ID
                        formattedDate,           // Date (formatted)
                        rs.getString("Goat_ID"), // Tag No
                        rs.getString("Health_Target"), // Target
                        rs.getString("Health_Measure"), // Measure
                        rs.getString("Action"),  // Action
                        rs.getString("Disease"), // Disease
                        rs.getString("Signs"),   // Signs
                        rs.getString("CBS"),     // CBS
                        rs.getString("Weight"),  // Weight
                        rs.getString("Drug_Given"),  // Drug Given
                        rs.getString("Dosage"),  // Dosage
                        rs.getString("Notes")    // Notes
                ));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Populate the TableView with health data
        HealthT.setItems(healthList);
    }

}
