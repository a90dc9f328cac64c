/*
 * The controller runs a JavaFX form that records a herd event, such as served, birth, castrated,
 * sold or dead, against one or more goats in EventsT. Choosing an event type reloads the goat
 * table from a query that picks suitable goats, and shows the extra fields that event needs.
 * Select copies the ticked goats into a list of tags, and Enter inserts one event row per listed
 * tag. It then marks goats off-farm for leaving events, or opens kid registration after a birth.
 * In edit mode, loadEventDetails fills the form from one stored event, and Update rewrites that
 * row in place.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.Goat2;
import calriria.model.GoatIDandTagNo;
import calriria.utils.TableExportUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Holds the form's state across calls: the rows from the last query, the search view, the male
 * "id:tag" pairs behind the male combo, and the id and time of the event being edited.
 */
public class BreedingEntryController {
	@FXML private DatePicker eventDate;
	@FXML private ComboBox<String> eventCombobox, maleCombo;
	@FXML private TextField searchBox, listCount;
	@FXML private TableView<Goat2> goatsTable;
	@FXML private TableColumn<Goat2, Boolean> colSelect;
	@FXML private TableColumn<Goat2, String> colTagNo;
	@FXML private TableColumn<Goat2, String> colName;
	@FXML private TableColumn<Goat2, String> colAge;
	@FXML private TableColumn<Goat2, String> colGrowthStage;
	@FXML private TableColumn<Goat2, String> colSex;
	@FXML private TableColumn<Goat2, String> colColor;
	@FXML private TableColumn<Goat2, String> colBreed;
	@FXML private TableColumn<Goat2, String> colFlock;
	@FXML private TableColumn<Goat2, String> colStatus;
	@FXML private TableColumn<Goat2, Double> colBlood;
	@FXML private CheckBox selectAll;
	@FXML private ComboBox<Integer> noOfKidsCombo;
	@FXML private Label lblMale, lblNoOfKids, lblReason, lblSpecify;
	@FXML private TextArea txtComments;
	@FXML private TextField txtReason;
	@FXML private Button btnEnter, btnUpdate, btnCancel, btnSelect, btnDelete;

	/**
	 * Each entry is "id:tag". The combo shows only the tag part, and getSelectedMaleGoatId maps a
	 * chosen tag back to its id by matching the ":tag" suffix.
	 */
	private final ObservableList<String> maleGoatList = FXCollections.observableArrayList();
	/**
	 * Rows from the last candidate query. Select reads ticked goats from here, not from the
	 * table's current view, so a ticked goat hidden by a search is still added.
	 */
	private final ObservableList<Goat2> goatList = FXCollections.observableArrayList();
	/**
	 * Rebuilt from goatList on every key release in the search box. The table shows it from the
	 * first search until the next reload.
	 */
	private final ObservableList<Goat2> filteredList = FXCollections.observableArrayList();
	/**
	 * -1 means no male. autoFillMaleComboForBirthEvent sets it from the mother's latest Served
	 * event, and choosing Served resets it.
	 */
	private int selectedMaleId = -1;
	/**
	 * Stays -1 until loadEventDetails runs. Update's WHERE clause matches on this id.
	 */
	private int currentEventId = -1;
	/**
	 * The HHmmss part of the edited event's Event_Date, appended again on Update. It stays
	 * "000000" when no loaded event carried a time.
	 */
	private String currentEventTime = "000000";
	/**
	 * Optional. When present, its table is refreshed after Enter and again when the birth form
	 * closes.
	 */
	private GoatListController goatListController;
	@FXML private ListView<String> listViewGoats;
	/**
	 * Backs the list view once addGoatToList has run. Enter and the count label read the tags from
	 * the list view.
	 */
	private final ObservableList<String> displayTags = FXCollections.observableArrayList();
	/**
	 * Gets a GoatIDandTagNo for each tag added through addGoatToList, alongside displayTags.
	 */
	private final ObservableList<GoatIDandTagNo> selectedGoats = FXCollections.observableArrayList();

	@FXML
	public void initialize() {
		// The date defaults to today, so Enter works without the user touching the picker.
		eventDate.setValue(LocalDate.now());
		eventCombobox.setItems(FXCollections.observableArrayList(
			"Served", "Aborted", "Birth", "Castrated", "Sold", "Culled", "Missing", "Dead", "Other"));
		// Each event type loads its own candidates. Birth and Aborted both list pregnant goats,
		// Served lists females that are not pregnant, and Castrated lists uncastrated males.
		// Leaving events and Other list every on-farm goat.
		eventCombobox.valueProperty().addListener((obs, oldVal, newVal) -> {
			if (newVal != null) {
				switch (newVal) {
					case "Birth": loadPregnantGoats(); break;
					case "Served": loadFemalesToBeServed(); break;
					case "Castrated": loadMalesToBeCastrated(); break;
					case "Aborted": loadPregnantGoats(); break;
					case "Sold": case "Dead": case "Culled": case "Missing": case "Other":
						loadGoatsFromDatabase(); break;
				}
			}
		});

		noOfKidsCombo.setItems(FXCollections.observableArrayList(1, 2, 3, 4, 5, 6));
		// Fires on every value change as well, including one set by loadEventDetails. It clears
		// the selected list and switches which extra fields are visible.
		eventCombobox.setOnAction(event -> handleEventSelection());

		// Binding the cell to selectedProperty makes a checkbox change write straight back to the
		// Goat2, which is the flag Select filters on.
		colSelect.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
		colSelect.setCellFactory(CheckBoxTableCell.forTableColumn(colSelect));
		colTagNo.setCellValueFactory(cellData -> cellData.getValue().tagNoProperty());
		colName.setCellValueFactory(cellData -> cellData.getValue().nameProperty());
		colGrowthStage.setCellValueFactory(cellData -> cellData.getValue().growthStageProperty());
		colSex.setCellValueFactory(cellData -> cellData.getValue().sexProperty());
		colColor.setCellValueFactory(cellData -> cellData.getValue().colorProperty());
		colBlood.setCellValueFactory(cellData -> cellData.getValue().bloodPercentageProperty().asObject());
		colFlock.setCellValueFactory(cellData -> cellData.getValue().flockProperty());
		colStatus.setCellValueFactory(cellData -> cellData.getValue().statusProperty());

		// Acts on the table's current items, so after a search only the visible goats are ticked
		// or unticked.
		selectAll.setOnAction(event -> selectAllGoats(selectAll.isSelected()));
		searchBox.setOnKeyReleased(this::filterGoats);
		goatsTable.setOnMouseClicked(event -> handleRowClick(event));

		goatsTable.setRowFactory(tv -> new TableRow<>());
		// Multiple selection lets Delete remove several tags at once.
		listViewGoats.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
	}

	 private void updateListCount() {
		 // Shows e.g. "Total: 3". It is called after every add and delete.
		 listCount.setText("Total: " + listViewGoats.getItems().size());
	 }

	 public void setGoatListController(GoatListController controller) {
		 this.goatListController = controller;
	 }

	 /**
	  * Replaces goatList with every on-farm goat and shows it unfiltered in the table.
	  */
	 private void loadGoatsFromDatabase() {
		 goatList.clear();

		 // Stage comes from days since birth, the yyyyMMdd Date_Of_Birth sliced into 'YYYY-MM-DD'
		 // for julianday: under 120 is Kid, 120 to 240 inclusive is Weaner,
		 // anything older is Adult. Status comes from each goat's latest event. A goat with no
		 // events gets 'No Status'. A goat with two events sharing the latest date appears once
		 // per such event. The inner joins drop goats without a matching breed or flock row.
		 String sql = """
			    SELECT
			        g.Goat_ID, g.Tag_No, g.Name, g.Date_Of_Birth,
			        CASE
						WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) < 120 THEN 'Kid'
						WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) BETWEEN 120 AND 240 THEN 'Weaner'
						ELSE 'Adult'
					END AS Stage, g.Sex, g.Colour,
			        b.Breed_Name, g.Blood_Percentage, f.Flock_Name,
			        CASE e.Event_Name
			            WHEN 'Served' THEN 'Pregnant'
			            WHEN 'Aborted' THEN 'Recovering'
			            WHEN 'Birth' THEN 'Lactating'
			            WHEN 'Castrated' THEN 'Castrate'
			            ELSE 'No Status'
			        END AS Status
			    FROM GoatsT g
			    JOIN BreedsT b ON g.Breed_ID = b.Breed_ID
			    JOIN FlocksT f ON g.Flock_ID = f.Flock_ID
			    LEFT JOIN (
			        SELECT e1.Goat_ID, e1.Event_Name
			        FROM EventsT e1
			        INNER JOIN (
			            SELECT Goat_ID, MAX(Event_Date) AS LatestDate
			            FROM EventsT
			            GROUP BY Goat_ID
			        ) e2 ON e1.Goat_ID = e2.Goat_ID AND e1.Event_Date = e2.LatestDate
			    ) e ON g.Goat_ID = e.Goat_ID
			    WHERE g.onFarm = 1
			""";

		 try (Connection conn = DatabaseHelper.connect();
			 Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery(sql)) {

			 while (rs.next()) {

				 // Date_Of_Birth is read as a yyyyMMdd integer, e.g. 20230415, and the age text is
				 // computed in Java instead of SQL.
				 LocalDate birthDate = convertIntToDate(rs.getInt("Date_Of_Birth"));
				 String age = calculateAge(birthDate);
				 String status = rs.getString("Status");
				 String stage = rs.getString("Stage");

				 Goat2 goat = new Goat2(
					 false, rs.getInt("Goat_ID"), rs.getString("Tag_No"), rs.getString("Name"),
					 age, stage, rs.getString("Sex"), rs.getString("Colour"),
					 rs.getString("Breed_Name"), rs.getDouble("Blood_Percentage"),
					 rs.getString("Flock_Name"), status
					);
				 goatList.add(goat);
			 }
			 goatsTable.setItems(goatList);
			 // Resets the search view to the fresh rows, so the table and filteredList agree until
			 // the next key press.
			 filteredList.setAll(goatList);
		 } catch (SQLException ex) {
			 // A failure only prints the trace. goatList keeps whatever rows were read before the
			 // error.
			 ex.printStackTrace();
		 }
	 }

	 /**
	  * Splits a yyyyMMdd integer by division. For example, 20240305 gives year 2024, then 305 /
	  * 100 = month 3, and 20240305 % 100 = day 5. An impossible date such as month 0 makes
	  * LocalDate.of throw a DateTimeException.
	  */
	 private LocalDate convertIntToDate(int dateAsInt) {
		 int year = dateAsInt / 10000;
		 int month = (dateAsInt % 10000) / 100;
		 int day = dateAsInt % 100;
		 return LocalDate.of(year, month, day);
	 }

	 // Calculate age from LocalDate
	 private String calculateAge(LocalDate birthDate) {
		 LocalDate today = LocalDate.now();
		 // Period.between counts whole years, then months, then leftover days. Birth on 2023-01-10
		 // with today 2024-03-05 gives "1 Years, 1 Months, 24 Days". The units are always written
		 // in plural form.
		 Period period = Period.between(birthDate, today);

		 return period.getYears() + " Years, " + period.getMonths() + " Months, " + period.getDays() + " Days";
	 }

	 // Select/Deselect All Goats
	 private void selectAllGoats(boolean select) {
		 ObservableList<Goat2> currentList = goatsTable.getItems();
		 for (Goat2 goat : currentList) {
			 goat.setSelected(select);
		 }
	 }

	 // Filter Goats
	 private void filterGoats(KeyEvent event) {
		 // The search is lower-cased before matching. Only an exact "male" or "female" triggers
		 // the sex exclusion below; text such as "fem" or "males" does not.
		 String filter = searchBox.getText().toLowerCase();
		 filteredList.clear();

		 for (Goat2 goat : goatList) {
			 if (goat.matchesFilter(filter)) {

				 // Exclude the opposite sex when searching exactly for "male" or "female"
				 if ((goat.getSex().equalsIgnoreCase("Female") && filter.equals("male")) || (goat.getSex().equalsIgnoreCase("Male") && filter.equals("female"))) {
					 continue;
				 }

				 filteredList.add(goat);
			 }
		 }
		 // From here on, the table shows filteredList until a reload puts goatList back.
		 goatsTable.setItems(filteredList);
	 }

	 // Handle Row Click (Toggle Selection)
	 private void handleRowClick(MouseEvent event) {
		 // Clicking anywhere on a row toggles its tick. The refresh redraws the checkbox so it
		 // shows the new state.
		 Goat2 selectedGoat = TableExportUtils.clickedItem(event);
		 if (selectedGoat != null) {
			 selectedGoat.setSelected(!selectedGoat.isSelected());
			 goatsTable.refresh();
		 }
	 }

	 @FXML
	 public void onClickSelect(ActionEvent event) {
		 String selectedEvent = eventCombobox.getValue();
		 // A live filtered view of every loaded goat whose flag is ticked, in goatList order.
		 ObservableList<Goat2> selectedGoats = goatList.filtered(Goat2::isSelected);
		 ObservableList<String> currentTagList = listViewGoats.getItems();
		 List<String> duplicateTags = new ArrayList<>();

		 if ("Birth".equalsIgnoreCase(selectedEvent)) {
			 int maxLimit = 1;

			 // Counts tags already in the list, so a second mother is refused even if it is a
			 // different goat. The existing one must be deleted first.
			 if (currentTagList.size() >= maxLimit) {
				 Alert alert = new Alert(Alert.AlertType.ERROR);
				 alert.setTitle("Limit Reached");
				 alert.setContentText("Only one goat can be added when event is 'Birth'.");
				 alert.showAndWait();
				 return;
			 }

			 if (!selectedGoats.isEmpty()) {
				 // When several goats are ticked, only the first in goatList order is used and the
				 // rest are ignored.
				 Goat2 goat = selectedGoats.get(0); // just one goat
				 String tagNo = goat.getTagNo();

				 if (!currentTagList.contains(tagNo)) {
					 addGoatToList(goat.getGoatId(), tagNo);
					 // Prefills and locks the male combo with the sire from the mother's latest
					 // Served event.
					 autoFillMaleComboForBirthEvent(goat.getGoatId());
				 } else {
					 Alert alert = new Alert(Alert.AlertType.INFORMATION);
					 alert.setTitle("Duplicate Goat");
					 alert.setContentText("This goat is already in the list:\n" + tagNo);
					 alert.showAndWait();
				 }
			 }

			 return;
		 }

		 for (Goat2 goat : selectedGoats) {
			 String tagNo = goat.getTagNo();
			 if (!currentTagList.contains(tagNo)) {
				 addGoatToList(goat.getGoatId(), tagNo);
			 } else {
				 // Duplicates are gathered so they can be reported in a single alert after the
				 // loop, not one alert per goat.
				 duplicateTags.add(tagNo);
			 }
		 }

		 if (!duplicateTags.isEmpty()) {
			 Alert alert = new Alert(Alert.AlertType.INFORMATION);
			 alert.setTitle("Duplicate Goats");
			 alert.setContentText("The following goats were not added because they are already in the list:\n" + String.join(", ", duplicateTags));
			 alert.showAndWait();
		 }
	 }

	 /**
	  * Takes the mother's most recent Served event. MaleGoatID becomes selectedMaleId, and getInt
	  * returns 0 when that column is NULL. More_Info holds the male's tag, because Enter stores
	  * the tag there for Served. When More_Info is empty, the combo is left as it was.
	  */
	 private void autoFillMaleComboForBirthEvent(int motherId) {
		 String sql = """
        SELECT MaleGoatID, More_Info
        FROM EventsT
        WHERE Event_Name = 'Served' AND Goat_ID = ?
        ORDER BY Event_Date DESC
        LIMIT 1
        """;

		 try (Connection conn = DatabaseHelper.connect();
			 PreparedStatement stmt = conn.prepareStatement(sql)) {

			 stmt.setInt(1, motherId);
			 ResultSet rs = stmt.executeQuery();
			 if (rs.next()) {
				 selectedMaleId = rs.getInt("MaleGoatID");
				 String maleTagNo = rs.getString("More_Info");

				 if (maleTagNo != null && !maleTagNo.isEmpty()) {
					 maleCombo.getItems().clear();
					 maleCombo.getItems().add(maleTagNo);
					 maleCombo.setValue(maleTagNo);
					 maleCombo.setDisable(true); // Lock it so they don't change it accidentally
				 }
			 }
			 rs.close();

		 } catch (SQLException ex) {
			 ex.printStackTrace();
			 // Errors are shown to the user; the combo keeps its earlier contents.
			 showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to fetch male goat info for birth event.");
		 }
	 }

	 private void loadMaleGoats() {
		 // The list is rebuilt on every call, so switching to Served twice does not double the
		 // entries.
		 maleGoatList.clear();

		 try (Connection conn = DatabaseHelper.connect();
			 PreparedStatement stmt = conn.prepareStatement("SELECT Goat_ID, Tag_No FROM GoatsT WHERE Sex = 'Male'")) {
			 ResultSet rs = stmt.executeQuery();

			 // Store the goat ID and tag number in the maleGoatList
			 while (rs.next()) {
				 int goatId = rs.getInt("Goat_ID");
				 String tagNo = rs.getString("Tag_No");
				 maleGoatList.add(goatId + ":" + tagNo);
			 }

			 // Create an ObservableList to hold only the tag numbers
			 ObservableList<String> tagList = FXCollections.observableArrayList();

			 // Extract only the Tag_No values from the maleGoatList
			 for (String item : maleGoatList) {
				 String tagNo = item.split(":")[1];
				 tagList.add(tagNo);  // Add only the tag number to the ComboBox
			 }
			 maleCombo.setItems(tagList);  // Show only tag numbers in the ComboBox
		 } catch (SQLException ex) {
			 ex.printStackTrace();
		 }
	 }

	 private void handleEventSelection() {
		 // Clears the chosen goats on every event change, because each event type draws its
		 // candidates from a different query.
		 listViewGoats.getItems().clear();
		 String selectedEvent = eventCombobox.getValue();

		 // Hide all elements initially
		 maleCombo.setVisible(false);
		 noOfKidsCombo.setVisible(false);
		 txtReason.setVisible(false);
		 lblMale.setVisible(false);
		 lblNoOfKids.setVisible(false);
		 lblReason.setVisible(false);
		 lblSpecify.setVisible(false);

		 // Handle "Served" event type
		 if ("Served".equalsIgnoreCase(selectedEvent)) {
			 lblMale.setVisible(true);
			 maleCombo.setVisible(true);
			 // Re-enables the combo, since a Birth selection may have locked it.
			 maleCombo.setDisable(false);
			 maleCombo.getItems().clear();
			 selectedMaleId = -1;
			 loadMaleGoats();
		 }

		 // Handle "Birth" event type
		 else if ("Birth".equalsIgnoreCase(selectedEvent)) {
			 lblMale.setVisible(true);
			 maleCombo.setVisible(true);
			 // Birth does not load the male list. The combo is filled only when a mother is
			 // selected, by autoFillMaleComboForBirthEvent.
			 maleCombo.setEditable(false);
			 lblNoOfKids.setVisible(true);
			 noOfKidsCombo.setVisible(true);
		 }

		 // Handle "Other" event type with a reason
		 else if ("Other".equalsIgnoreCase(selectedEvent)) {
			 lblSpecify.setVisible(true);
			 txtReason.setVisible(true);
		 }

		 // Handle other events, provide a reason
		 else {
			 // This branch also runs when the event value is null, because equalsIgnoreCase(null)
			 // returns false for every case above.
			 lblReason.setVisible(true);
			 txtReason.setVisible(true);
		 }
	 }

	 // Load Pregnant Goats from Database
	 private void loadPregnantGoats() {
		 goatList.clear();

		 String sql = """
			    SELECT
			        g.Goat_ID, g.Tag_No, g.Name, g.Date_Of_Birth,
			        CASE
						WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) < 120 THEN 'Kid'
						WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) BETWEEN 120 AND 240 THEN 'Weaner'
						ELSE 'Adult'
					END AS Stage, g.Sex, g.Colour,
			        b.Breed_Name, g.Blood_Percentage, f.Flock_Name,
			        CASE e.Event_Name
			            WHEN 'Served' THEN 'Pregnant'
			            WHEN 'Aborted' THEN 'Recovering'
			            WHEN 'Birth' THEN 'Lactating'
			            WHEN 'Castrated' THEN 'Castrate'
			            ELSE 'No Status'
			        END AS Status
			    FROM GoatsT g
			    JOIN BreedsT b ON g.Breed_ID = b.Breed_ID
			    JOIN FlocksT f ON g.Flock_ID = f.Flock_ID
			    LEFT JOIN (
			        SELECT e1.Goat_ID, e1.Event_Name
			        FROM EventsT e1
			        INNER JOIN (
			            SELECT Goat_ID, MAX(Event_Date) AS LatestDate
			            FROM EventsT
			            GROUP BY Goat_ID
			        ) e2 ON e1.Goat_ID = e2.Goat_ID AND e1.Event_Date = e2.LatestDate
			    ) e ON g.Goat_ID = e.Goat_ID
			    WHERE Status = 'Pregnant'
			    AND g.onFarm = 1
			""";


		 try (Connection conn = DatabaseHelper.connect();
			 Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery(sql)) {

			 while (rs.next()) {
				 LocalDate birthDate = convertIntToDate(rs.getInt("Date_Of_Birth"));
				 String age = calculateAge(birthDate);
				 String status = rs.getString("Status");
				 String stage = rs.getString("Stage");

				 Goat2 goat = new Goat2(
					 false, rs.getInt("Goat_ID"), rs.getString("Tag_No"), rs.getString("Name"), age, stage, rs.getString("Sex"), rs.getString("Colour"), rs.getString("Breed_Name"), rs.getDouble("Blood_Percentage"), rs.getString("Flock_Name"), status);
				 goatList.add(goat);
			 }
			 goatsTable.setItems(goatList);
			 filteredList.setAll(goatList);
		 } catch (SQLException ex) {
			 ex.printStackTrace();
		 }
	 }

	 // Load Females to Be Served
	 private void loadFemalesToBeServed() {
		 goatList.clear();

		 String sql = """
			   SELECT
			       g.Goat_ID, g.Tag_No, g.Name, g.Date_Of_Birth,
			       CASE
					WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) < 120 THEN 'Kid'
					WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) BETWEEN 120 AND 240 THEN 'Weaner'
					ELSE 'Adult'
				END AS Stage, g.Sex, g.Colour,
			       b.Breed_Name, g.Blood_Percentage, f.Flock_Name,
			       CASE e.Event_Name
			           WHEN 'Served' THEN 'Pregnant'
			           WHEN 'Aborted' THEN 'Recovering'
			           WHEN 'Birth' THEN 'Lactating'
			           WHEN 'Castrated' THEN 'Castrate'
			           ELSE 'No Status'
			       END AS Status
			   FROM GoatsT g
			   JOIN BreedsT b ON g.Breed_ID = b.Breed_ID
			   JOIN FlocksT f ON g.Flock_ID = f.Flock_ID
			   LEFT JOIN (
			       SELECT e1.Goat_ID, e1.Event_Name
			       FROM EventsT e1
			       INNER JOIN (
			           SELECT Goat_ID, MAX(Event_Date) AS LatestDate
			           FROM EventsT
			           GROUP BY Goat_ID
			       ) e2 ON e1.Goat_ID = e2.Goat_ID AND e1.Event_Date = e2.LatestDate
			   ) e ON g.Goat_ID = e.Goat_ID
			   WHERE g.Sex = 'Female'
				AND Status != 'Pregnant'
				AND g.onFarm = 1
			""";

		 try (Connection conn = DatabaseHelper.connect();
			 Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery(sql)) {

			 while (rs.next()) {
				 LocalDate birthDate = convertIntToDate(rs.getInt("Date_Of_Birth"));
				 String age = calculateAge(birthDate);
				 String status = rs.getString("Status");
				 String stage = rs.getString("Stage");

				 Goat2 goat = new Goat2(
					 false, rs.getInt("Goat_ID"),
					 rs.getString("Tag_No"), rs.getString("Name"), age, stage, rs.getString("Sex"),
					 rs.getString("Colour"), rs.getString("Breed_Name"), rs.getDouble("Blood_Percentage"),
					 rs.getString("Flock_Name"), status);
				 goatList.add(goat);
			 }
			 goatsTable.setItems(goatList);
			 filteredList.setAll(goatList);
		 } catch (SQLException ex) {
			 ex.printStackTrace();
		 }
	 }

	 // Load males that have not been castrated
	 private void loadMalesToBeCastrated() {
		 goatList.clear();

		 String sql = """
			    SELECT
			        g.Goat_ID, g.Tag_No, g.Name, g.Date_Of_Birth,
			        CASE
						WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) < 120 THEN 'Kid'
						WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth, 1, 4) || '-' || substr(g.Date_Of_Birth, 5, 2) || '-' || substr(g.Date_Of_Birth, 7, 2))) BETWEEN 120 AND 240 THEN 'Weaner'
						ELSE 'Adult'
					END AS Stage, g.Sex, g.Colour,
			        b.Breed_Name, g.Blood_Percentage, f.Flock_Name,
			        CASE e.Event_Name
			            WHEN 'Served' THEN 'Pregnant'
			            WHEN 'Aborted' THEN 'Recovering'
			            WHEN 'Birth' THEN 'Lactating'
			            WHEN 'Castrated' THEN 'Castrate'
			            ELSE 'No Status'
			        END AS Status
			    FROM GoatsT g
			    JOIN BreedsT b ON g.Breed_ID = b.Breed_ID
			    JOIN FlocksT f ON g.Flock_ID = f.Flock_ID
			    LEFT JOIN (
			        SELECT e1.Goat_ID, e1.Event_Name
			        FROM EventsT e1
			        INNER JOIN (
			            SELECT Goat_ID, MAX(Event_Date) AS LatestDate
			            FROM EventsT
			            GROUP BY Goat_ID
			        ) e2 ON e1.Goat_ID = e2.Goat_ID AND e1.Event_Date = e2.LatestDate
			    ) e ON g.Goat_ID = e.Goat_ID
			    WHERE g.Sex = 'Male'
					AND (e.Event_Name IS NULL OR e.Event_Name != 'Castrated')  -- Not castrated
					AND g.onFarm = 1
			""";


		 try (Connection conn = DatabaseHelper.connect();
			 Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery(sql)) {

			 while (rs.next()) {
				 LocalDate birthDate = convertIntToDate(rs.getInt("Date_Of_Birth"));
				 String age = calculateAge(birthDate);
				 String status = rs.getString("Status");
				 String stage = rs.getString("Stage");

				 Goat2 goat = new Goat2(
					 false,
					 rs.getInt("Goat_ID"),
					 rs.getString("Tag_No"),
					 rs.getString("Name"),
					 age, stage, rs.getString("Sex"),
					 rs.getString("Colour"), rs.getString("Breed_Name"),
					 rs.getDouble("Blood_Percentage"), rs.getString("Flock_Name"), status);
				 goatList.add(goat);
			 }
			 goatsTable.setItems(goatList);
			 filteredList.setAll(goatList);
		 } catch (SQLException ex) {
			 ex.printStackTrace();
		 }
	 }

	 @FXML
	 public void onClickEnter(ActionEvent event) {
		 LocalDate selectedDate = eventDate.getValue();
		 String selectedEvent = eventCombobox.getValue();
		 // The male fields count only while the combo is visible, that is for Served, Birth, or an
		 // edited event that had a male. Otherwise the tag is null and the id is -1.
		 String selectedMaleTag = maleCombo.isVisible() ? maleCombo.getValue() : null;
		 int selectedMaleId = maleCombo.isVisible() ? getSelectedMaleGoatId() : -1;
		 String comments = txtComments.getText();
		 String reason = txtReason.isVisible() ? txtReason.getText() : null;
		 // 0 when no kid count is chosen. Birth is refused further down in that case.
		 int noOfKids = noOfKidsCombo.getValue() != null ? noOfKidsCombo.getValue() : 0;
		 // Tags come from the list view, and each one is looked up again to get its Goat_ID at
		 // insert time.
		 ObservableList<String> selectedGoats = listViewGoats.getItems();

		 if (selectedDate == null || selectedEvent == null || selectedGoats.isEmpty()) {
			 showAlert(Alert.AlertType.ERROR, "Missing Fields", "Please select date, event, and at least one goat.");
			 return;
		 }

		 // Confirm save action
		 Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
		 confirmAlert.setTitle("Confirm Save");
		 confirmAlert.setHeaderText("Please Confirm");
		 confirmAlert.setContentText("Are you sure you want to register " + selectedEvent +
			 "? \nDouble-check the selected goats and details before proceeding.");

		 Optional<ButtonType> result = confirmAlert.showAndWait();
		 // Closing the dialog, or any button other than OK, stops the save with nothing written.
		 if (result.isEmpty() || result.get() != ButtonType.OK) return;

		 try (Connection conn = DatabaseHelper.connect()) {
			 if ("Birth".equals(selectedEvent)) {
				 if (selectedGoats.size() > 0) {
					 if (noOfKidsCombo.getValue() != null) {
						 // Fetch the male goat ID that last served the mother
						 String motherTag = selectedGoats.get(0);  // Assuming there's one goat in the list
						 // Replaces the local male id with the sire of the mother's latest Served
						 // event. It becomes -1 when she has no Served event.
						 selectedMaleId = fetchLatestMaleGoatIdForMother(conn, motherTag);
					 } else {
						 // This alert does not stop the save; the Birth check a few lines below
						 // shows its own alert and returns.
						 showAlert(Alert.AlertType.ERROR, "No of Kids Missing", "Please select the number of kids.");
					 }
				 } else {
					 showAlert(Alert.AlertType.ERROR, "Mother missing", "No mother goat selected for this birth event.");
				 }
			 }
			 if ("Served".equals(selectedEvent)) {
				 // For Served, the id comes from matching the combo's tag in maleGoatList, so a
				 // male must be picked from the loaded list.
				 if (selectedMaleId == -1) {
					 showAlert(Alert.AlertType.ERROR, "Missing Male", "Please select a male goat for serving.");
					 return;
				 }
			 }

			 if ("Birth".equals(selectedEvent)) {
				 if (noOfKidsCombo.getValue() == null) {
					 showAlert(Alert.AlertType.ERROR, "Number of Kids Required!", "Please enter the number of kids born.");
					 return;
				 }
			 }

			 String sql = "INSERT INTO EventsT (Event_Date, Goat_ID, Event_Name, MaleGoatID, More_Info, Notes) " +
				 "VALUES (?, ?, ?, ?, ?, ?)";
			 PreparedStatement stmt = conn.prepareStatement(sql);

			 int motherId = -1;
			 String motherTag = null;

			 for (String goatTag : selectedGoats) {
				 // Gives -1 when no goat has this tag.
				 int goatId = getGoatIdFromTag(goatTag, conn);
				 String moreInfo = "";

				 if ("Birth".equals(selectedEvent)) {
					 motherId = goatId;
					 motherTag = goatTag;
					 // For example, 2 kids are stored as "Kids: 2". Served stores the male tag
					 // instead, which autoFillMaleComboForBirthEvent reads back later. Other
					 // events store "Reason: " plus the text only when the reason field is
					 // visible.
					 moreInfo = "Kids: " + noOfKids;
				 } else if ("Served".equals(selectedEvent)) {
					 moreInfo = selectedMaleTag;
				 } else if (reason != null) {
					 moreInfo = "Reason: " + reason;
				 }
				 // The date comes from the picker and the time from the clock at save. For
				 // example, 2024-03-05 saved at 14:07:09 gives "20240305140709".
				 LocalDateTime dateTime = LocalDateTime.of(selectedDate, LocalTime.now());
				 String formattedDate = dateTime.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

				 stmt.setString(1, formattedDate);
				 stmt.setInt(2, goatId);
				 stmt.setString(3, selectedEvent);
				 // Only a positive id is written, so both -1 and a 0 from a NULL MaleGoatID are
				 // stored as NULL.
				 if (selectedMaleId > 0) {
					 stmt.setInt(4, selectedMaleId);
				 } else {
					 stmt.setNull(4, Types.INTEGER);
				 }
				 stmt.setString(5, moreInfo);
				 stmt.setString(6, comments);
				 stmt.addBatch();
			 }

			 // All inserts go out together, and Goat_IDs are already resolved for every tag.
			 stmt.executeBatch();

			 // Only these four events take goats off the farm. Birth, Served, Aborted, Castrated
			 // and Other leave onFarm unchanged.
			 if ("Dead".equalsIgnoreCase(selectedEvent) || "Culled".equalsIgnoreCase(selectedEvent) || "Sold".equalsIgnoreCase(selectedEvent) ||"Missing".equalsIgnoreCase(selectedEvent)) {

				 String updateSql = "UPDATE GoatsT SET onFarm = 0 WHERE Goat_ID = ?";
				 try (PreparedStatement updateStmt = conn.prepareStatement(updateSql)) {
					 for (String goatTag : selectedGoats) {
						 int goatId = getGoatIdFromTag(goatTag, conn);
						 updateStmt.setInt(1, goatId);
						 updateStmt.addBatch();
					 }
					 updateStmt.executeBatch();
				 }
			 }

			 // The success alert waits for the user before this window closes.
			 showAlert(Alert.AlertType.INFORMATION, "Success", "Event(s) recorded successfully.");

			if ("Birth".equalsIgnoreCase(selectedEvent)) {
				// The source is cast to Node to reach the window, so Enter must come from a
				// control inside this scene.
				Stage currentStage = (Stage) ((Node) event.getSource()).getScene().getWindow();
				currentStage.close();
				try {
					FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/BirthRegistration.fxml"));
					Parent root = loader.load();

					// Pass the necessary parameters using the new controller instance
					BirthRegistrationController controller = loader.getController();
					// motherId and motherTag come from the loop's last tag. Birth allows only one,
					// so that tag is the mother.
					controller.setParentData(motherId, motherTag, selectedMaleId, selectedMaleTag, noOfKids);

					Stage birthStage = new Stage();
					birthStage.setTitle("Register New Kids");
					birthStage.setScene(new Scene(root));
					// The kids are saved after the refresh below, so the list reloads again when this form closes
					birthStage.setOnHidden(e -> { if (goatListController != null) goatListController.refreshTable(); });
					birthStage.show();
				} catch (IOException ex) {
					ex.printStackTrace();
					showAlert(Alert.AlertType.ERROR, "Error", "Could not open birth registration form.");
				}
			} else {
				// Reuses the cancel handler to hide this window. That handler casts the event
				// source to Button.
				onClickCancel(event);
			}

		} catch (SQLException ex) {
			ex.printStackTrace();
			showAlert(Alert.AlertType.ERROR, "Database Error", "Failed to save event data.");
		}
		// Runs after success and after a database error alike, so the goat list always reloads.
		if (goatListController != null) {
			goatListController.refreshTable();
		}
	}
 	// Helper method to fetch the latest male goat ID for the mother goat
	private int fetchLatestMaleGoatIdForMother(Connection conn, String motherTag) throws SQLException {
		String sql = "SELECT MaleGoatID FROM EventsT WHERE Goat_ID = ? AND Event_Name = 'Served' ORDER BY Event_Date DESC LIMIT 1";
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			int motherId = getGoatIdFromTag(motherTag, conn);
			pstmt.setInt(1, motherId);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				return rs.getInt("MaleGoatID");
			}
		}
		return -1;
	}

	// Helper method to fetch GoatID from the tag number
	private int getGoatIdFromTag(String tagNo, Connection conn) throws SQLException {
		String sql = "SELECT Goat_ID FROM GoatsT WHERE Tag_No = ?";
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			stmt.setString(1, tagNo);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt("Goat_ID");
			}
		}
		return -1;
	}

	private void showAlert(Alert.AlertType type, String title, String message) {
		Alert alert = new Alert(type);
		alert.setTitle(title);
		// A null header leaves only the title and the message in the dialog.
		alert.setHeaderText(null);
		alert.setContentText(message);
		alert.showAndWait();
	}

	@FXML
	public void onClickCancel(ActionEvent event) {
		// Hides the window rather than closing it, which still fires onHidden handlers. The event
		// source must be a Button.
		Button source = (Button) event.getSource();
		source.getScene().getWindow().hide();
	}

	private int getSelectedMaleGoatId() {
		// Matching on ":" plus the tag stops "B07" from matching "12:AB07". For example, "12:B07"
		// with tag "B07" gives 12. A combo value set directly, as in edit mode or autofill, has no
		// entry here, so the method returns -1.
		String selectedTag = maleCombo.getSelectionModel().getSelectedItem();
		for (String item : maleGoatList) {
			if (item.endsWith(":" + selectedTag)) {
				return Integer.parseInt(item.split(":")[0]);
			}
		}
		return -1;
	}

	public void addGoatToList(int goatId, String tagNo) {
		// No duplicate check is done here; onClickSelect checks before calling. setItems gets the
		// same displayTags list each time.
		selectedGoats.add(new GoatIDandTagNo(goatId, tagNo));
		displayTags.add(tagNo);
		listViewGoats.setItems(displayTags);
		updateListCount();
	}

	@FXML private void onClickDelete(ActionEvent event) {
		// A live view of the list view's current selection; an empty view means nothing is
		// highlighted.
		ObservableList<String> selectedItems = listViewGoats.getSelectionModel().getSelectedItems();

		if (selectedItems.isEmpty()) {
			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle("No Selection");
			alert.setHeaderText(null);
			alert.setContentText("Please select an item in Selected Goats to delete.");
			alert.showAndWait();
			return;
		}

		Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
		confirm.setTitle("Confirm Deletion");
		confirm.setHeaderText(null);
		confirm.setContentText("Are you sure you want to delete the selected item(s)?");

		Optional<ButtonType> result = confirm.showAndWait();

		if (result.isPresent() && result.get() == ButtonType.OK) {
			// Removes tags only from the list view, which is all Enter reads. The count is then
			// refreshed.
			listViewGoats.getItems().removeAll(selectedItems);
			updateListCount();
		}
	}

	/**
	 * Fills the form from one EventsT row for editing. The combo value is set before the male,
	 * reason and goat fields are filled, because that change clears the goat list and hides the
	 * extra fields. Any row after the first is ignored.
	 */
	public void loadEventDetails(int eventID) throws SQLException {
		currentEventId = eventID;
		String query = "SELECT * FROM EventsT WHERE Event_ID = ?";

		try (Connection conn = DatabaseHelper.connect();
			 PreparedStatement ps = conn.prepareStatement(query)) {
			ps.setInt(1, eventID);
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				String eventDateStr = rs.getString("Event_Date");

				// The picker takes the yyyyMMdd prefix and Update keeps the HHmmss time. A shorter
				// or null value leaves the picker on today's date.
				if (eventDateStr != null && eventDateStr.length() >= 8) {
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
					LocalDate eventsDate = LocalDate.parse(eventDateStr.substring(0, 8), formatter);
					eventDate.setValue(eventsDate);
					if (eventDateStr.length() >= 14) currentEventTime = eventDateStr.substring(8, 14);
				}

				String eventName = rs.getString("Event_Name");
				eventCombobox.setValue(eventName);

				int maleId = rs.getInt("MaleGoatID");
				if (!rs.wasNull()) {
					// The combo shows the stored numeric id as text, not a tag. Update then gets
					// -1 from getSelectedMaleGoatId and writes this text back.
					maleCombo.setValue(String.valueOf(maleId));
					lblMale.setVisible(true);
					maleCombo.setVisible(true);
				}

				String moreInfo = rs.getString("More_Info");
				// The stored text, prefix included (e.g. "Reason: sick" or "Kids: 2"), goes into
				// the reason field. Both reason labels are made visible.
				if (moreInfo != null && !moreInfo.isEmpty()) {
					// Show the reason field, show the label, and enable the field
					txtReason.setText(moreInfo);
					lblReason.setVisible(true);
					lblSpecify.setVisible(true);
					txtReason.setVisible(true);
				}
				txtComments.setText(rs.getString("Notes"));

				int goatId = rs.getInt("Goat_ID");
				String tagNo = "";

				// Each event row belongs to one goat, so the list gets at most one tag.
				String goatQuery = "SELECT Tag_No FROM GoatsT WHERE Goat_ID = ?";
				try (PreparedStatement goatPs = conn.prepareStatement(goatQuery)) {
					goatPs.setInt(1, goatId);
					ResultSet goatRs = goatPs.executeQuery();
					if (goatRs.next()) {
						tagNo = goatRs.getString("Tag_No");
					}
				}

				listViewGoats.getItems().clear();

				if (!tagNo.isEmpty()) {
					listViewGoats.getItems().add(tagNo);
					// Sets "1" without the "Total: " prefix that updateListCount uses.
					listCount.setText("1");
				} else {
					System.out.println("⚠️ No TagNo found for Goat_ID: " + goatId);
				}
			}
		}
	}

	/**
	 * Rewrites the event row for currentEventId. The goat is not written, so the edited event
	 * stays on its original goat. If no row matches, no message appears and the window stays open.
	 */
	@FXML private void onClickUpdate(ActionEvent event) {
		if (eventDate.getValue() == null || eventCombobox.getValue() == null) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			alert.setTitle("Missing Data");
			alert.setHeaderText(null);
			alert.setContentText("Please select both Date and Event before updating.");
			alert.showAndWait();
			return;
		}

		String sql = "UPDATE EventsT SET Event_Date = ?, Event_Name = ?, MaleGoatID = ?, More_Info = ?, Notes = ? WHERE Event_ID = ?";

		try (Connection conn = DatabaseHelper.connect();
			PreparedStatement ps = conn.prepareStatement(sql)) {

			// Format date properly
			LocalDate selectedDate = eventDate.getValue();
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
			// The update keeps the event's stored time, e.g. "20240305" + "140709", so the
			// edited event keeps its place among that day's events for MAX(Event_Date).
			String formattedDate = selectedDate.format(formatter) + currentEventTime;
			ps.setString(1, formattedDate);

			ps.setString(2, eventCombobox.getValue());

			// A male picked from the combo's tags is stored by its id, else the combo's text value
			// (the loaded id); it is null when the male field is hidden.
			int maleId = getSelectedMaleGoatId();
			ps.setObject(3, maleCombo.isVisible() ? (maleId != -1 ? maleId : maleCombo.getValue()) : null);
			// Empty, as Enter stores it, when the reason field is hidden: the Events screen's
			// search reads More_Info as text
			ps.setString(4, txtReason.isVisible() ? txtReason.getText() : "");
			ps.setString(5, txtComments.getText());
			ps.setInt(6, currentEventId);

			int rows = ps.executeUpdate();
			// Only a changed row shows the success alert and closes the window.
			if (rows > 0) {
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle("Updated");
				alert.setHeaderText(null);
				alert.setContentText("Event updated successfully!");
				alert.showAndWait();

				Stage stage = (Stage) btnUpdate.getScene().getWindow();
				stage.close();
			}

		} catch (SQLException ex) {
			ex.printStackTrace();
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Database Error");
			alert.setHeaderText("Could not update event");
			alert.setContentText(ex.getMessage());
			alert.showAndWait();
		}
	}

	 /**
	  * Disables goat picking and the list's Delete, so the loaded event's single goat stays fixed.
	  * Only Update can save.
	  */
	 public void setEditMode() {
		 btnDelete.setDisable(true);
		 btnEnter.setVisible(false);
		 btnUpdate.setVisible(true);
		 searchBox.setDisable(true);
		 btnSelect.setDisable(true);
		 goatsTable.setDisable(true);
	 }
}
