/*
 * Builds and drives the main dashboard window: the organisation header, three pie charts of
 * on-farm goats, a side menu, a central content area that swaps in other screens, and a reminders
 * side panel. On load, initialize fills the header and charts, binds the licence status label,
 * locks licensed features, and schedules reminder loading. Chart data comes from fresh database
 * connections per query into observable lists that stay bound to their charts, so refreshing only
 * rewrites the lists. Menu handlers replace the children of contentArea with a newly loaded FXML
 * view, and dashboardContent puts back the original node captured at start-up. Reminders are
 * rebuilt from breeding events and vaccination records, and the panel's visibility flag decides
 * whether the bell shows or hides it.
 */
package calriria.controller;

import calriria.database.DatabaseHelper;
import calriria.model.LicenseManager;
import calriria.model.OrganisationContext;
import calriria.utils.ChartUtils;
import calriria.utils.LicenseEnforcer1;
import calriria.utils.UpdateChecker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

public class DashboardController {

	@FXML private ImageView orgLogo;
    @FXML private Label orgNameLabel;
    @FXML private Label orgAddressLabel;
    @FXML private Label orgContactLabel;
    @FXML private Label orgEmailLabel;
    @FXML private Label orgWebsiteLabel;
    @FXML private Label orgFoundedLabel;
    @FXML private Label orgSloganLabel;
    
@FXML private Button toggleMenuBtn;
@FXML private Button dashboardBtn;
@FXML private Button goatsBtn;
@FXML private Button feedsBtn;
@FXML private Button transactionsBtn;
@FXML private Button customerBtn;
@FXML private Button reportsBtn;
@FXML private Button backUpBtn;
@FXML private ImageView userImage;
@FXML private MenuButton userMenu;
@FXML private SplitPane splitPane;
@FXML private VBox menuPane;
@FXML private StackPane contentArea;
@FXML private Label statusLabel;
@FXML private MenuItem listUsers;
@FXML private MenuItem Settings;
@FXML private MenuItem Activation;
@FXML private MenuItem SignOut;
@FXML private PieChart sexPieChart;
@FXML private PieChart breedsPieChart;
@FXML private PieChart growthStagePieChart;
@FXML private AnchorPane mySexAnchorpane;
@FXML private AnchorPane myBreedAnchorpane;
@FXML private Label lblTotalGoats;
@FXML private Label lblLicenseStatus;



@FXML private Button btnReminderBell;
@FXML private BorderPane mainBorderPane;  // The root BorderPane of the dashboard
@FXML private AnchorPane reminderPane;    // The side pane to show reminders
@FXML private VBox reminderBox;  

/**
 * Formats due dates in reminder text as a two-digit day, an abbreviated month name and a
 * four-digit year.
 */
private final DateTimeFormatter fmt = DateTimeFormatter.ofPattern("dd MMM yyyy");

	private String signedInUserId;
	
	 /**
	  * The node FXML first placed in contentArea, kept so the dashboard can be restored after
	  * other screens replace it.
	  */
	 private Parent defaultDashboardContent;
	
	/**
	 * Each list is set on its chart once in setupDashboardCharts; later refreshes clear and refill
	 * the same list, so the chart redraws without being rebound.
	 */
	private ObservableList<PieChart.Data> sexData = FXCollections.observableArrayList();
	private ObservableList<PieChart.Data> breedData = FXCollections.observableArrayList();
	private ObservableList<PieChart.Data> growthStageData = FXCollections.observableArrayList();

    /**
     * Called by FXMLLoader after injection; runs on the JavaFX thread, so each database query here
     * blocks the UI until it returns.
     */
    public void initialize() {
		loadOrganisationInfo();
		
		// A "file:" URL resolves against the process working directory; a missing file leaves the
		// view with an error image rather than throwing.
		Image image = new Image("file:passport.jpg");
		userImage.setImage(image);
		
		// A circle centred at (20,20) with radius 20 crops the image to a 40-pixel round avatar in
		// the view's own coordinates.
		userImage.setClip(new Circle(20, 20, 20));
		
		 // Must run before any menu handler clears contentArea, otherwise the captured child would
		 // be a different screen or the list would be empty.
		 defaultDashboardContent = (Parent) contentArea.getChildren().get(0);
		  
		 // getResource returns null when the stylesheet is absent from the classpath, and
		 // toExternalForm then throws, aborting the rest of initialize.
		 sexPieChart.getStylesheets().add(
			        getClass().getResource("/calriria/CSS/styles.css").toExternalForm()
			    );
			
		// Runs after the stylesheet is attached, so the first chart render already has those
		// styles.
		setupDashboardCharts();
		
		// Refreshing before the bind means the label shows the current status at once instead of
		// an older value.
		LicenseManager.refreshLicenseStatus(); // load initial
		lblLicenseStatus.textProperty().bind(LicenseManager.licenseStatusProperty());
		
		// The menu pane is registered with LicenseEnforcer1 before enforceTrialIfExpired runs, and
		// feature locking is applied last so it reflects the enforced state.
		LicenseEnforcer1.setMenuPane(menuPane);
	    LicenseEnforcer1.enforceTrialIfExpired();
	    applyFeatureAvailability();
	    
	    // Deferred to a later pulse on the FX thread, so initialize returns and the window can
	    // appear before the update check and the reminder queries run.
	    Platform.runLater(() -> {
            UpdateChecker.checkForUpdates();
            loadReminders();
        });
        // Reload reminders every 24 hours
        Timeline daily = new Timeline(new KeyFrame(Duration.hours(24), e -> loadReminders()));
        // The timeline repeats forever, calling loadReminders every 24 hours for as long as the
        // application keeps running.
        daily.setCycleCount(Animation.INDEFINITE);
        daily.play();
    }
	
	
	/**
	 * Each call pairs a control with a feature key; MenuItems and Buttons go to different
	 * overloads because a MenuItem is not a Node.
	 */
	private void applyFeatureAvailability() {
	    apply(listUsers, "staff");
	    apply(reportsBtn, "reports");
	    apply(backUpBtn, "backup");
	    apply(customerBtn, "customers");
	    apply(Settings, "settings");
	}

	/**
	 * Disables the node when LicenseEnforcer1 reports the key unavailable and attaches an
	 * information alert on mouse click; when allowed, the node is enabled and its existing
	 * handlers are left alone.
	 */
	private void apply(Node node, String featureKey) {
	    boolean allowed = LicenseEnforcer1.isFeatureAvailable(featureKey);
	    node.setDisable(!allowed);
	    if (!allowed) {
	        node.setOnMouseClicked(e -> {
	            Alert a = new Alert(Alert.AlertType.INFORMATION);
	            a.setTitle("Feature Locked");
	            a.setHeaderText("This feature is not available in your current plan.");
	            a.setContentText("Please upgrade your license to access it.");
	            a.showAndWait();
	        });
	    }
	}

	/**
	 * Overload for menu items: a locked item is disabled and its action replaced by the upgrade
	 * alert, discarding any handler set from FXML.
	 */
	private void apply(MenuItem item, String featureKey) {
	    boolean allowed = LicenseEnforcer1.isFeatureAvailable(featureKey);
	    item.setDisable(!allowed);
	    if (!allowed) {
	        item.setOnAction(e -> showUpgradeAlert("This feature is not available in your current plan."));
	    }
	}
	/**
	 * Uses showAndWait, so the caller blocks on the FX thread until the user closes the dialog.
	 */
	private void showUpgradeAlert(String message) {
	    Alert alert = new Alert(Alert.AlertType.INFORMATION);
	    alert.setTitle("Upgrade Required");
	    alert.setHeaderText("Feature Locked");
	    alert.setContentText(message + "\n\nVisit the Activation section to upgrade your license.");
	    alert.showAndWait();
	}

	
	
	/**
	 * Data lists are attached before refreshCharts fills them, so the first query results appear
	 * without a second render.
	 */
	private void setupDashboardCharts() {
	    // Bind pie chart data
	    sexPieChart.setData(sexData);
	    breedsPieChart.setData(breedData);
	    growthStagePieChart.setData(growthStageData);
	    
	    // Load data
	    refreshCharts();

	    // Enable zoom + export for all charts
	    ChartUtils.enableChartZoomAndExport(sexPieChart);
	    ChartUtils.enableChartZoomAndExport(breedsPieChart);
	    ChartUtils.enableChartZoomAndExport(growthStagePieChart);
	}
	
	
	 /**
	  * Public so other screens can redraw the dashboard after goat records change; each chart
	  * opens its own connection, giving three queries per call.
	  */
	 public void refreshCharts() {
	        refreshSexChart();
	        refreshBreedChart();
	        refreshGrowthStageChart();
	    }

	    /**
	     * Clears first, so a failed query leaves the chart empty or partly filled rather than
	     * stale.
	     */
	    private void refreshSexChart() {
	        sexData.clear();
	        int total = 0;

	        // Only goats with onFarm=1 are counted, and each distinct Sex value, including null,
	        // becomes its own slice.
	        String sql = "SELECT Sex, COUNT(*) AS count FROM GoatsT WHERE onFarm=1 GROUP BY Sex";
	        try (Connection conn = DatabaseHelper.connect();
	             PreparedStatement stmt = conn.prepareStatement(sql);
	             ResultSet rs = stmt.executeQuery()) {

	            while (rs.next()) {
	                String sex = rs.getString("Sex");
	                int count = rs.getInt("count");
	                total += count;
	                // The slice label carries its count, e.g. 12 males and 30 females give slices
	                // "Male (12)" and "Female (30)".
	                sexData.add(new PieChart.Data(sex + " (" + count + ")", count));
	            }
	            // With those rows the label reads "Total Goats: 42"; on SQLException this line is
	            // skipped and the previous total stays visible.
	            lblTotalGoats.setText("Total Goats: " + total);

	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
	    }

	    /**
	     * Rebuilds the breed slices from on-farm goats grouped by breed name.
	     */
	    private void refreshBreedChart() {
	        breedData.clear();

	        // The INNER JOIN drops goats whose Breed_ID has no row in BreedsT, so breed slices can
	        // sum to less than the total goats label.
	        String sql = "SELECT BreedsT.Breed_Name, COUNT(*) AS count\n" +
                "FROM GoatsT\n" +
                "INNER JOIN BreedsT ON GoatsT.Breed_ID = BreedsT.Breed_ID\n" +
                "WHERE GoatsT.onFarm = 1\n" +
                "GROUP BY BreedsT.Breed_Name";
	        try (Connection conn = DatabaseHelper.connect();
	             PreparedStatement stmt = conn.prepareStatement(sql);
	             ResultSet rs = stmt.executeQuery()) {

	            while (rs.next()) {
	                String breedName = rs.getString("Breed_Name");
	                int count = rs.getInt("count");
	                breedData.add(new PieChart.Data(breedName + " (" + count + ")", count));
	            }

	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
	    }

	    /**
	     * Classifies each on-farm goat by age and sex in SQL, then builds one slice per stage.
	     */
	    private void refreshGrowthStageChart() {
	        growthStageData.clear();

	        // Date_Of_Birth is sliced as yyyyMMdd into yyyy-MM-dd for julianday; ages under 91.32
	        // days (3 x 30.44) are Kid, under 243.52 days (8 x 30.44) are Buckling or Doeing by
	        // sex, older are Buck or Doe, and anything else, including an unparseable date, falls
	        // to Unknown. A male aged 100 days fails the first test and passes the Buckling test.
	        String sql = "SELECT Stage, COUNT(*) AS count\n" +
                "FROM (\n" +
                "    SELECT\n" +
                "        CASE\n" +
                "            WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth,1,4)||'-'||substr(g.Date_Of_Birth,5,2)||'-'||substr(g.Date_Of_Birth,7,2))) < (30.44*3) THEN 'Kid'\n" +
                "            WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth,1,4)||'-'||substr(g.Date_Of_Birth,5,2)||'-'||substr(g.Date_Of_Birth,7,2))) < (30.44*8) AND g.Sex='Male' THEN 'Buckling'\n" +
                "            WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth,1,4)||'-'||substr(g.Date_Of_Birth,5,2)||'-'||substr(g.Date_Of_Birth,7,2))) < (30.44*8) AND g.Sex='Female' THEN 'Doeing'\n" +
                "            WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth,1,4)||'-'||substr(g.Date_Of_Birth,5,2)||'-'||substr(g.Date_Of_Birth,7,2))) >= (30.44*8) AND g.Sex='Male' THEN 'Buck'\n" +
                "            WHEN (julianday('now') - julianday(substr(g.Date_Of_Birth,1,4)||'-'||substr(g.Date_Of_Birth,5,2)||'-'||substr(g.Date_Of_Birth,7,2))) >= (30.44*8) AND g.Sex='Female' THEN 'Doe'\n" +
                "            ELSE 'Unknown'\n" +
                "        END AS Stage\n" +
                "    FROM GoatsT g\n" +
                "    WHERE g.onFarm=1\n" +
                ") AS stages\n" +
                "GROUP BY Stage\n";

	        try (Connection conn = DatabaseHelper.connect();
	             PreparedStatement stmt = conn.prepareStatement(sql);
	             ResultSet rs = stmt.executeQuery()) {

	            while (rs.next()) {
	                String stage = rs.getString("Stage");
	                int count = rs.getInt("count");
	                growthStageData.add(new PieChart.Data(stage + " (" + count + ")", count));
	            }

	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
	     
	    } 
	
	    /**
	     * Fills the header from the shared OrganisationContext, turning each null field into an
	     * empty label and adding a prefix only when a value exists.
	     */
	    public void loadOrganisationInfo() {
	        OrganisationContext org = OrganisationContext.getInstance();

	        // Logo
	        if (org.getLogo() != null) {
	            // The logo is decoded from stored bytes; when there are none, orgLogo keeps
	            // whatever image it already had.
	            ByteArrayInputStream bis = new ByteArrayInputStream(org.getLogo());
	            Image image = new Image(bis);
	            orgLogo.setImage(image);
	        }

	        // Text Fields
	        orgNameLabel.setText(org.getOrgName() != null ? org.getOrgName() : "");
	        orgAddressLabel.setText(org.getAddress() != null ? org.getAddress() : "");
	        // A null contact number gives an empty label rather than a bare "Contact: " prefix;
	        // the same rule covers email, website and founded year.
	        orgContactLabel.setText(org.getContactNumber() != null ? "Contact: " + org.getContactNumber() : "");
	        orgEmailLabel.setText(org.getEmail() != null ? "Email: " + org.getEmail() : "");
	        orgWebsiteLabel.setText(org.getWebsite() != null ? "Website: " + org.getWebsite() : "");
	        orgFoundedLabel.setText(org.getFoundedYear() != null ? "Founded: " + org.getFoundedYear() : "");
	        orgSloganLabel.setText(org.getSlogan() != null ? "\"" + org.getSlogan() + "\"" : "");
	    }
	   
	

    /**
     * Animates the split pane divider to hide or show the side menu; isVisible is captured once,
     * so the closing KeyFrame flips visibility relative to the state at click time.
     */
    @FXML
    public void toggleMenu(ActionEvent event) {
        boolean isVisible = menuPane.isVisible();
        // 0.15 is the divider position as a fraction of the split pane's width; 0 collapses the
        // menu fully.
        double target = isVisible ? 0.00 : 0.15;
        
        Timeline timeline = new Timeline();
        KeyValue kv = new KeyValue(splitPane.getDividers().get(0).positionProperty(), target);
        // Visibility and layout management change only when the 200 ms slide ends, so when hiding,
        // the menu stays drawn while the divider moves, and when showing, it appears after the
        // divider has opened.
        KeyFrame kf = new KeyFrame(Duration.millis(200), e -> {
            menuPane.setVisible(!isVisible);
            menuPane.setManaged(!isVisible);
        }, kv);
        
        timeline.getKeyFrames().add(kf);
        timeline.play();
        
        toggleMenuBtn.setText(isVisible ? "☰" : "☰");
    }
    
 // Shows the user's first name; non-administrators lose the Settings and Activation items
    public void setLoggedInUser(String empId, String firstName, String role, Image profileImage) {
		// The role comparison ignores case; for any other role, Settings and Activation are
		// removed from the menu, not merely disabled.
		userMenu.setText(firstName);
		signedInUserId = empId;
		
		// Items are matched by their displayed text, so renaming either item in FXML would leave
		// it in the menu for every role.
		if (!"Administrator".equalsIgnoreCase(role)) {
			userMenu.getItems().removeIf(item -> 
			    "Settings".equals(item.getText()) ||
			    "Activation".equals(item.getText()));

			
			} 
			loadProfilePic(profileImage);
			
	
    }
	 
	 /**
	  * A null image leaves the default avatar from initialize in place and only logs a message.
	  */
	 private void loadProfilePic(Image profileImage) {
		if (profileImage != null) {
			userImage.setImage(profileImage);
	       System.out.println("✅ Profile picture loaded successfully.");
		} else {
			System.out.println("⚠️ No profile picture found for user.");
			}
	 }

	// Shows the employee list in the content area.
	 @FXML
	 public void openListEmployees(ActionEvent event) {
		 try {
	            // 1) Load the EmployeeList.fxml
	            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/EmployeeList.fxml"));
	            Parent employeeList = loader.load();

	            // 2) Replace whatever is in the contentPane
	            contentArea.getChildren().clear();
	            contentArea.getChildren().add(employeeList);
	        } catch (IOException e) {
	            e.printStackTrace();
	            System.out.println("❌ Error loading EmployeeList.fxml");
	        }
	    }
	    
	    @FXML
	    public void openSettings(ActionEvent event) {
	        try {
	            // 1) Load the Settings.fxml
	            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/Settings.fxml"));
	            Parent settings = loader.load();
	            // Hands this controller to the settings screen so it can call back into the
	            // dashboard.
	            loader.<SettingsController>getController().setDashboardController(this);

	            // 2) Replace whatever is in the contentPane
	            contentArea.getChildren().clear();
	            contentArea.getChildren().add(settings);
	        } catch (IOException e) {
	            e.printStackTrace();
	            System.out.println("❌ Error loading Settings.fxml");
	        }
	 }
	  
		/**
		 * Opens a separate, non-modal, fixed-size window; each click loads a new copy.
		 */
		@FXML
		private void onAboutClicked() {
			  try {
			        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/calriria/view/About.fxml"));
			        Parent root = fxmlLoader.load();

			        Stage stage = new Stage();
			        stage.setTitle("About Meric Goat Management Software");
			        stage.setScene(new Scene(root));
			        stage.setResizable(false);
			        stage.show();
			    } catch (Exception e) {
			        e.printStackTrace();
			    }
		}
     
	    
	    /**
	     * Opens a new maximised login window, then closes the window that owns the clicked menu.
	     */
	    @FXML
	    private void  onSignOut(ActionEvent event) {
	    
	    	 try {
		            // 1) Load the login FXML:
		            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/Login2.fxml"));
		            Parent root = loader.load();

		            // 2) Create a NEW Stage:
		            Stage loginStage = new Stage();
		            loginStage.setTitle("CalriRia - Login");
		            loginStage.setScene(new Scene(root, 350, 300));
		            loginStage.setMaximized(true);
		           
		         // 3) Show the new window
		            loginStage.show();

		         // 4) Close current window that has the menu bar
		            Stage currentStage = (Stage) ((MenuItem) event.getSource())
		                                        .getParentPopup()
		                                        .getOwnerWindow();
		            // The owner window is found through the MenuItem's popup, so this handler
		            // works only when triggered from a MenuItem; any other event source fails the
		            // cast.
		            currentStage.close();
		            
		        } catch (IOException e) {
		            e.printStackTrace();
		      
		        }
	    }
	
	    @FXML
	    public void  dashboardContent(ActionEvent event) {
	    	// setAll puts back the very node captured in initialize, so the charts and their bound
	    	// data lists come back as they were, without reloading.
	    	contentArea.getChildren().setAll(defaultDashboardContent);
	    	
	    }
	    
	    @FXML
	    private void goatsContent(ActionEvent event) {

	    	  try {
	    	        // 1. Load the GoatList.fxml into FXMLLoader
	    	        FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/GoatList.fxml"));
	    	        // 2. Parse the .fxml => create an instance of GoatListController
	    	        Parent goatsMenuForm = loader.load();

	    	        // The goat list receives a reference to this controller so it can call back,
	    	        // for example refreshCharts.
	    	        GoatListController goatListController = loader.getController();
	    	        goatListController.setDashboardController(this); // 'this' refers to DashboardController
	    	        
	    	        // 3. Insert that FXML into contentArea
	    	        contentArea.getChildren().clear();
	    	        contentArea.getChildren().add(goatsMenuForm);


	    	        // 4. Anchor to fill the contentArea
	    	        AnchorPane.setTopAnchor(goatsMenuForm, 0.0);
	    	        AnchorPane.setBottomAnchor(goatsMenuForm, 0.0);
	    	        AnchorPane.setLeftAnchor(goatsMenuForm, 0.0);
	    	        AnchorPane.setRightAnchor(goatsMenuForm, 0.0);
	    	    } catch (IOException e) {
	    	        e.printStackTrace();
	    	        System.out.println("❌ Error loading GoatList.fxml");
	    	    }
	    	}
	    
	    /**
	     * Loads the feeds screen into contentArea, discarding the previous screen; no controller
	     * reference is passed.
	     */
	    @FXML
	    private void feedsContent(ActionEvent event)  {

	    	   try {
	    	        // 1. Load the FeedsMenu.fxml into FXMLLoader
	    	        FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/FeedsMenu.fxml"));
	    	        // 2. Parse the .fxml
	    	        Parent feedsMenu = loader.load();

	    	        // 3. Insert that FXML into contentArea
	    	        contentArea.getChildren().clear();
	    	        contentArea.getChildren().add(feedsMenu);
	    	    } catch (IOException e) {
	    	        e.printStackTrace();
	    	        System.out.println("❌ Error loading EmployeeForm.fxml");
	    	    }
	    	}
	    
	    /**
	     * Loads the events screen fresh on each click, so any unsaved state in the previous view
	     * is lost.
	     */
	    @FXML
	    private void eventsClicked(ActionEvent event) {

	    	  try {
	    	        // 1. Load the Events.fxml into FXMLLoader
	    	        FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/Events.fxml"));
	    	        // 2. Parse the .fxml
	    	        Parent eventsForm = loader.load();

	    	        // 3. Swap the “events” FXML into contentArea
	    	        contentArea.getChildren().clear();
	    	        contentArea.getChildren().add(eventsForm);


	    	        // 4. Anchor to fill the contentArea
	    	        AnchorPane.setTopAnchor(eventsForm, 0.0);
	    	        AnchorPane.setBottomAnchor(eventsForm, 0.0);
	    	        AnchorPane.setLeftAnchor(eventsForm, 0.0);
	    	        AnchorPane.setRightAnchor(eventsForm, 0.0);
	    	    } catch (IOException e) {
	    	        e.printStackTrace();
	    	        System.out.println("❌ Error loading EmployeeForm.fxml");
	    	    }
	    	}
	    
	    /**
	     * Loads the transactions screen into contentArea the same way as the other menu handlers.
	     */
	    @FXML
	    private void transactionsContent(ActionEvent event)  {

	    	   try {
	    	        // 1. Load the TransactionsMenu.fxml into FXMLLoader
	    	        FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/TransactionsMenu.fxml"));
	    	        // 2. Parse the .fxml
	    	        Parent transactionsMenu = loader.load();

	    	        // 3. Insert that FXML into contentArea
	    	        contentArea.getChildren().clear();
	    	        contentArea.getChildren().add(transactionsMenu);


	    	        // 4. Anchor to fill the contentArea
	    	            AnchorPane.setTopAnchor(transactionsMenu, 0.0);
	    	            AnchorPane.setBottomAnchor(transactionsMenu, 0.0);
	    	            AnchorPane.setLeftAnchor(transactionsMenu, 0.0);
	    	            AnchorPane.setRightAnchor(transactionsMenu, 0.0); 
	    	    } catch (IOException e) {
	    	        e.printStackTrace();
	    	        System.out.println("❌ Error loading TransactionsMenu.fxml");
	    	    }
	    	}
	    
	    /**
	     * Loads the customers screen; the button is disabled by applyFeatureAvailability when the
	     * "customers" feature is locked.
	     */
	    @FXML
	    private void customerContent(ActionEvent event) {

	    	  try {
	    	        // 1. Load the CustomersList.fxml into FXMLLoader
	    	        FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/CustomersList.fxml"));
	    	        // 2. Parse the .fxml
	    	        Parent customersList = loader.load();

	    	        // 3. Insert that FXML into contentArea
	    	        contentArea.getChildren().clear();
	    	        contentArea.getChildren().add(customersList);


	    	        // 4. Anchor to fill the contentArea
	    	        AnchorPane.setTopAnchor(customersList, 0.0);
	    	        AnchorPane.setBottomAnchor(customersList, 0.0);
	    	        AnchorPane.setLeftAnchor(customersList, 0.0);
	    	        AnchorPane.setRightAnchor(customersList, 0.0);
	    	    } catch (IOException e) {
	    	        e.printStackTrace();
	    	        System.out.println("❌ Error loading EmployeeForm.fxml");
	    	    }
	    	}
	    
	    
	    /**
	     * Loads the report screen; reportsBtn is gated by the "reports" feature key.
	     */
	    @FXML
	    private void reportsContent(ActionEvent event) {

	    	  try {
	    	        // 1. Load the Report1.fxml into FXMLLoader
	    	        FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/Report1.fxml"));
	    	        // 2. Parse the .fxml
	    	        Parent reportsForm = loader.load();

	    	        // 3. Insert that FXML into contentArea
	    	        contentArea.getChildren().clear();
	    	        contentArea.getChildren().add(reportsForm);


	    	        // 4. Anchor to fill the contentArea
	    	        AnchorPane.setTopAnchor(reportsForm, 0.0);
	    	        AnchorPane.setBottomAnchor(reportsForm, 0.0);
	    	        AnchorPane.setLeftAnchor(reportsForm, 0.0);
	    	        AnchorPane.setRightAnchor(reportsForm, 0.0);
	    	    } catch (IOException e) {
	    	        e.printStackTrace();
	    	        System.out.println("❌ Error loading EmployeeForm.fxml");
	    	    }
	    	}
	    
	    
		    
		    /**
		     * Rereads OrganisationContext and shows the raw values, without the prefixes or slogan
		     * quotes that loadOrganisationInfo adds.
		     */
		    public void refreshOrganisationDetails() {
		        OrganisationContext ctx = OrganisationContext.getInstance();

		        orgNameLabel.setText(ctx.getOrgName());
		        orgAddressLabel.setText(ctx.getAddress());
		        orgContactLabel.setText(ctx.getContactNumber());
		        orgEmailLabel.setText(ctx.getEmail());
		        orgWebsiteLabel.setText(ctx.getWebsite());
		        orgFoundedLabel.setText(ctx.getFoundedYear());
		        orgSloganLabel.setText(ctx.getSlogan());

		        if (ctx.getLogo() != null) {
		            Image img = new Image(new ByteArrayInputStream(ctx.getLogo()));
		            orgLogo.setImage(img);
		        }
		    }
	    
	    /**
	     * Loads the backup screen; backUpBtn is gated by the "backup" feature key.
	     */
	    @FXML
	    private void backUpContent(ActionEvent event) {

	    	  try {
	    	        // 1. Load the Backup.fxml into FXMLLoader
	    	        FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/Backup.fxml"));
	    	        // 2. Parse the .fxml
	    	        Parent backupForm = loader.load();

	    	        // 3. Insert that FXML into contentArea
	    	        contentArea.getChildren().clear();
	    	        contentArea.getChildren().add(backupForm);


	    	        // 4. Anchor to fill the contentArea
	    	        AnchorPane.setTopAnchor(backupForm, 0.0);
	    	        AnchorPane.setBottomAnchor(backupForm, 0.0);
	    	        AnchorPane.setLeftAnchor(backupForm, 0.0);
	    	        AnchorPane.setRightAnchor(backupForm, 0.0);
	    	    } catch (IOException e) {
	    	        e.printStackTrace();
	    	        System.out.println("❌ Error loading Backup.fxml");
	    	    }
	    	}
	 
	    @FXML
	    private void onActivateLicenseClicked() {
	        
	         try {
	            // 1) Load the license activation FXML:
	            FXMLLoader loader = new FXMLLoader(getClass().getResource("/calriria/view/LicenseActivation.fxml"));
	            Parent root = loader.load();

	            // 2) Create a Dialog Box Stage:
	            Stage activation = new Stage();
	            activation.setTitle("License Activation");
	            activation.setScene(new Scene(root));
	            
	            // APPLICATION_MODAL blocks input to every other window, and showAndWait returns
	            // only after the activation window closes.
	            activation.initModality(Modality.APPLICATION_MODAL);
	            activation.showAndWait();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    // ---------------- Reminders Panel Logic ----------------

	    /** Rebuilds the reminder list and shows the panel if there are any reminders */
	    private void loadReminders() {
	        // Clearing also removes the header, which is re-added below, so repeated daily calls
	        // never duplicate entries.
	        reminderBox.getChildren().clear();

	        // Header
	        Label header = new Label("Upcoming & Overdue Reminders");
	        header.setStyle("-fx-font-size:16px; -fx-font-weight:bold; -fx-text-fill:#333;");
	        reminderBox.getChildren().add(header);

	        // The two sources are counted separately because the header label alone must not make
	        // the panel appear.
	        int reminderCount = 0;
	        reminderCount += addBreedingReminders();
	        reminderCount += addVaccinationReminders();

	        // With zero reminders the panel is left as it was; an open panel is not hidden.
	        if (reminderCount > 0) {
	            reminderPane.setVisible(true);
	            // Close and the bell take the pane out of the right slot, so it is placed back
	            mainBorderPane.setRight(reminderPane);
	            animateReminderPane();
	        }
	    }

	    /** 
	     * Read all events from EventsT. For each event_name (served/birth/aborted),
	     *    compute due date. If due date ≤ 30 days away (including any overdue), show it.
	     */
	    private int addBreedingReminders() {
	        // Each row read becomes at most one reminder, and the returned count tells
	        // loadReminders whether to show the panel.
	        int count = 0;
	        String sql =
	            "    SELECT e.Event_Name, e.Event_Date, g.Tag_No\n" +
                "    FROM EventsT e\n" +
	            "    JOIN GoatsT g ON e.Goat_ID = g.Goat_ID\n";
	        try (Connection conn = DatabaseHelper.connect();
	             Statement stmt = conn.createStatement();
	             ResultSet rs = stmt.executeQuery(sql)) {

	            LocalDate today = LocalDate.now();
	            while (rs.next()) {
	                String eventName = rs.getString("Event_Name");
	                long eventDateLong = rs.getLong("Event_Date");
	                String tagNo = rs.getString("Tag_No");
	                // A missing date (read as 0) gives no due date, so the row is skipped
	                if (eventDateLong == 0)
	                	continue;
	                // Event_Date is read as a long in yyyyMMdd form; values of 0 were skipped
	                // above.
	                LocalDate eventDate = parseEventDate(eventDateLong);

	                LocalDate dueDate = null;
	                // The due offset depends on the event name, ignoring case: served gives 150
	                // days, birth 90 and aborted 30; any other name leaves dueDate null and the
	                // row is skipped.
	                switch (eventName.toLowerCase()) {
	                    case "served":
	                        dueDate = eventDate.plusDays(150);
	                        break;
	                    case "birth":
	                        dueDate = eventDate.plusDays(90);
	                        break;
	                    case "aborted":
	                        dueDate = eventDate.plusDays(30);
	                        break;
	                    default:
	                        break;
	                }
	                if (dueDate == null) 
	                	continue;

	                // DAYS.between(today, dueDate) is positive for future dates; a goat served 130
	                // days ago has a due date 150 days after service, leaving 20 days, which is
	                // within the window.
	                long daysLeft = ChronoUnit.DAYS.between(today, dueDate);
	                // Only dates up to 30 days ahead are listed; a negative value means overdue
	                // and is listed however old the event is.
	                if (daysLeft <= 30 && daysLeft >= 0) {
	                    addReminderLabel("🐐 " + tagNo + " – " + eventName 
	                        + " due in " + daysLeft + " days (" + dueDate.format(fmt) + ")");
	                    count++;
	                }  else if (daysLeft < 0) {
	                    // Overdue
	                    addReminderLabel("⚠️ " + tagNo + " – " + eventName + " overdue since " + dueDate.format(fmt));
	                    count++;
	                }
	            }
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
	        return count;
	    }

	    /**
	     * Read each goat's latest “Vaccination” entry from HealthT, so a later one supersedes the
	     *    earlier. Compute due date = health_date + 6 months.
	     *    If due ≤ 30 days away (including overdue), show a reminder.
	     */
	    private int addVaccinationReminders() {
	        int count = 0;
	        // MAX with GROUP BY Goat_ID keeps only each goat's latest matching record; the LIKE on
	        // the lower-cased Action catches any spelling containing "vaccin".
	        String sql = 
	            "    SELECT MAX(h.Health_Date) AS Health_Date, g.Tag_No\n" +
	            "    FROM HealthT h\n" +
                "    JOIN GoatsT g ON h.Goat_ID = g.Goat_ID\n" +
                "    WHERE lower(h.Action) LIKE '%vaccin%'\n" +
                "    GROUP BY h.Goat_ID\n";
	        try (Connection conn = DatabaseHelper.connect();
	             Statement stmt = conn.createStatement();
	             ResultSet rs = stmt.executeQuery(sql)) {

	            LocalDate today = LocalDate.now();
	            while (rs.next()) {
	                int healthDateInt = rs.getInt("Health_Date");
	                String tagNo = rs.getString("Tag_No");
	                // Health_Date is read as an int in yyyyMMdd form.
	                LocalDate vaccDate = parseHealthDate(healthDateInt);
	                // plusMonths keeps the day of month and clamps to the last valid day, so the
	                // 31st moves to the 30th when the target month has 30 days.
	                LocalDate dueDate = vaccDate.plusMonths(6);

	                // Uses the same window as breeding reminders: 0 to 30 days ahead, or any past
	                // date.
	                long daysLeft = ChronoUnit.DAYS.between(today, dueDate);
	                if (daysLeft <= 30 && daysLeft >= 0) {
	                    addReminderLabel("💉 " + tagNo + " – Vaccination due in " + daysLeft + " days ("
	                        + dueDate.format(fmt) + ")");
	                    count++;
	                } else if (daysLeft < 0) {
	                    addReminderLabel("⚠️ " + tagNo + " – Vaccination overdue since " + dueDate.format(fmt));
	                    count++;
	                }
	            }
	        } catch (SQLException e) {
	            e.printStackTrace();
	        }
	        return count;
	    }

	    /** Convert the “yyyyMMdd” long into a LocalDate */
	    private LocalDate parseEventDate(long eventDateLong) {
	        // Expects exactly eight digits; shorter values throw StringIndexOutOfBoundsException,
	        // and an invalid month or day throws DateTimeException, neither of which the
	        // SQLException handlers catch.
	        String str = String.valueOf(eventDateLong);
	        int year  = Integer.parseInt(str.substring(0, 4));
	        int month = Integer.parseInt(str.substring(4, 6));
	        int day   = Integer.parseInt(str.substring(6, 8));
	        return LocalDate.of(year, month, day);
	    }

	    /** Convert the health_date int (yyyyMMdd) into a LocalDate */
	    private LocalDate parseHealthDate(int dateInt) {
	        // Integer arithmetic splits yyyyMMdd: dividing by 10000 keeps the year, the remainder
	        // divided by 100 gives the month, and the remainder by 100 gives the day.
	        int year  = dateInt / 10000;
	        int month = (dateInt % 10000) / 100;
	        int day   = dateInt % 100;
	        return LocalDate.of(year, month, day);
	    }

	    /** Add a styled label into the ReminderPane’s VBox */
	    private void addReminderLabel(String text) {
	        // Wrapping lets long reminder text fit the panel width instead of being cut off.
	        Label lbl = new Label("👉  " + text);
	        lbl.setWrapText(true);
	        lbl.setStyle(
	            "    -fx-background-color: #fff3cd;\n" +
	            "    -fx-padding: 8;\n" +
	            "    -fx-background-radius: 6;\n" +
	            "    -fx-border-color: #ffeeba;\n" +
	            "    -fx-font-size: 13px;\n" +
	            "    -fx-text-fill: #333333;\n" +
	            ""
	        );
	        reminderBox.getChildren().add(lbl);
	    }

	   
	    /**
	     * Starts from full transparency each time, so a panel faded out by closeReminderPanel
	     * comes back fully visible.
	     */
	    private void animateReminderPane() {
	        FadeTransition ft = new FadeTransition(Duration.seconds(1), reminderPane);
	        ft.setFromValue(0.0);
	        ft.setToValue(1.0);
	        ft.play();
	    }

	    /** Fades out and hides the reminder panel */
	    @FXML
	    private void closeReminderPanel() {
	        // Fade out, then hide
	        FadeTransition ft = new FadeTransition(Duration.seconds(0.7), reminderPane);
	        // The fade runs on the pane's opacity; visibility is cleared only when it finishes,
	        // and toggleReminderPanel reads that flag.
	        ft.setFromValue(1.0);
	        ft.setToValue(0.0);
	        ft.setOnFinished(e -> reminderPane.setVisible(false));
	        ft.play();
	        // The pane leaves the right slot at once, before the fade finishes; loadReminders and
	        // the bell both put it back.
	        mainBorderPane.setRight(null);
	    }

	    /** Toggle the reminder panel when the bell is clicked: */
	    @FXML
	    private void toggleReminderPanel() {
	        // The pane's visibility flag is the only state tracking whether the panel is open.
	        boolean show = !reminderPane.isVisible();
	        reminderPane.setVisible(show);
	        if (show) {
	            // Place ReminderPane into the BorderPane’s RIGHT
	            mainBorderPane.setRight(reminderPane);
	            animateReminderPane();
	        } else {
	            mainBorderPane.setRight(null);
	        }
	    }
}
