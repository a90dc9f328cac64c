/*
 * UI tests of the goat entry form: adding a breed, supplier and flock through pop-up windows,
 * saving two goats, editing one, and reaching the ten-goat trial limit. The tests run in order on
 * one database. The breed, supplier and flock made first are what fillGoat picks, and the goats
 * saved in the second test are the ones later edited and counted. count reads single numbers from
 * the database to confirm what the screens wrote.
 */
package calriria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import calriria.database.DatabaseHelper;
import calriria.model.Goat2;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GoatFormTest extends GoatScreens {

    /**
     * Title of the entry window, used to scope lookups to it.
     */
    static final String FORM = "Goat Entry Form";

    /**
     * Initialises the database, then returns column 1 of the query's result, as used here for
     * COUNT(*) queries.
     */
    static int count(String sql) throws Exception {
        DatabaseHelper.initializeDatabase();
        try (Connection conn = DatabaseHelper.connect(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            return rs.getInt(1);
        }
    }

    /** Fills the small entry window: empty Save is refused, then the row is saved and the window closed. */
    void addFromForm(String title, String button, String refusal, String... idsAndValues) throws Exception {
        clickOn(this.<Button>in(FORM, button));
        clickOn(this.<Button>in(title, "#btnSave"));
        assertEquals(refusal, this.<Label>in(title, "#lblError").getText());
        // idsAndValues alternates fx:id and text, so it is walked two at a time. An odd length
        // would index past the end of the array.
        for (int i = 0; i < idsAndValues.length; i += 2) {
            clickOn(this.<javafx.scene.Node>in(title, idsAndValues[i])).write(idsAndValues[i + 1]);
        }
        clickOn(this.<Button>in(title, "#btnSave"));
        // The success message appears in the same #lblError label that showed the refusal.
        assertTrue(this.<Label>in(title, "#lblError").getText().contains("saved successfully"));
        clickOn(this.<Button>in(title, "#btnCancel"));
    }

    @Test
    @Order(1)
    void breedSupplierAndFlockFromTheGoatForm() throws Exception {
        openGoats();
        clickOn("#btnNewGoat");
        addFromForm("Add New Breed", "#btnAddBreed", "X All fields are required",
                "#txtBreed", "Boer", "#txtOrigin", "South Africa", "#txtComments", "Meat goat");
        addFromForm("Add New Supplier", "#btnAddSupplier", "X Enter the required fields",
                "#txtSupplierName", "Hill Market", "#txtTelephone", "0700111222", "#txtPhysicalAddress", "Hill road");
        addFromForm("Add New Flock", "#btnAddFlock", "X All fields are required",
                "#txtFlock", "North", "#txtLocation", "North paddock", "#txtComments", "Young does");

        // Each combo holds only what was just added, apart from the supplier entry Born on Farm.
        assertEquals("[Boer]", this.<ComboBox<?>>in(FORM, "#cmbBreed").getItems().toString());
        assertEquals("[Born on Farm, Hill Market]", this.<ComboBox<?>>in(FORM, "#cmbSupplier").getItems().toString());
        assertEquals("[North]", this.<ComboBox<?>>in(FORM, "#cmbFlock").getItems().toString());
        // The text typed into #txtComments lands in the Description column.
        assertEquals(1, count("SELECT COUNT(*) FROM FlocksT WHERE Flock_Name = 'North' AND Description = 'Young does' AND Location = 'North paddock'"));
    }

    /**
     * A null sex leaves the sex combo empty, which the second test uses to provoke a refusal.
     */
    void fillGoat(String tag, String name, String sex, LocalDate born, String picture) throws Exception {
        clickOn(this.<TextField>in(FORM, "#txtGoatTag")).write(tag);
        clickOn(this.<TextField>in(FORM, "#txtGoatName")).write(name);
        choose(in(FORM, "#cmbBreed"), "Boer");
        if (sex != null) choose(in(FORM, "#cmbSex"), sex);
        DatePicker dob = in(FORM, "#dateOfBirth");
        // The date is set on the picker inside interact, on the FX thread, instead of being typed.
        interact(() -> dob.setValue(born));
        clickOn(this.<TextField>in(FORM, "#txtGoatColor")).write("Brown");
        clickOn(this.<TextField>in(FORM, "#txtBlood")).write("75");
        clickOn(this.<TextField>in(FORM, "#txtWeight")).write("3");
        choose(in(FORM, "#cmbSupplier"), "Hill Market");
        choose(in(FORM, "#cmbFlock"), "North");
        Button photo = in(FORM, "#btnCapturePhoto");
        // The photo button opens a file chooser, which is answered with a picture file by name.
        fileDialog(photo::fire, picture(picture));
    }

    @Test
    @Order(2)
    void addTwoGoatsShowsThemInTheList() throws Exception {
        openGoats();
        clickOn("#btnNewGoat");
        clickOn(this.<Button>in(FORM, "#btnSave"));
        alertOk("Please fill all fields and add at least one image.");
        // The refused save writes nothing to GoatsT.
        assertEquals(0, count("SELECT COUNT(*) FROM GoatsT"));

        // Daisy is filled without a sex, so the save is refused again. Picking Female afterwards
        // lets it through.
        fillGoat("T1", "Daisy", null, LocalDate.now().minusMonths(1), "daisy.png");
        clickOn(this.<Button>in(FORM, "#btnSave"));
        alertOk("Please fill all fields and add at least one image.");
        assertEquals(0, count("SELECT COUNT(*) FROM GoatsT"));
        choose(in(FORM, "#cmbSex"), "Female");
        clickOn(this.<Button>in(FORM, "#btnSave"));
        alertOk("Goat entry saved successfully.");
        fillGoat("T2", "Billy", "Male", LocalDate.now().minusYears(2), "billy.png");
        clickOn(this.<Button>in(FORM, "#btnSave"));
        alertOk("Goat entry saved successfully.");
        clickOn(this.<Button>in(FORM, "#btnClose"));

        TableView<Goat2> table = node("#goatsTable");
        waitFor(() -> table.getItems().size() == 2);
        // T1 was born a month ago, so her age is 0 Years, 1 Months, 0 Days and her stage is Kid.
        // With no events, her status is No Status.
        Goat2 kid = table.getItems().get(0);
        assertEquals(List.of("T1", "Daisy", "0 Years, 1 Months, 0 Days", "Kid", "Female", "Brown", "Boer", "75.0", "North", "No Status"),
                List.of(kid.getTagNo(), kid.getName(), kid.getAge(), kid.getGrowthStage(), kid.getSex(), kid.getColor(),
                        kid.getBreed(), String.valueOf(kid.getBloodPercentage()), kid.getFlock(), kid.getStatus()));
        // T2 was born exactly two years ago, and a male of that age is shown as a Buck.
        assertEquals("2 Years, 0 Months, 0 Days", table.getItems().get(1).getAge());
        assertEquals("Buck", table.getItems().get(1).getGrowthStage());
        assertEquals("Total: 2", this.<TextField>node("#listCount").getText());
        // Both goats were saved with a picture.
        assertEquals(2, count("SELECT COUNT(*) FROM GoatsT WHERE Profile_Pic IS NOT NULL"));
    }

    @Test
    @Order(3)
    void editTheNameAndUpdate() throws Exception {
        // Clearing Daisy's supplier checks that an update keeps a NULL supplier.
        sql("UPDATE GoatsT SET Supplier_ID = NULL WHERE Name = 'Daisy'");
        openGoats();
        clickOn("Daisy");
        clickOn("#btnEdit");
        TextField name = in("Edit Details", "#txtGoatName");
        assertEquals("Daisy", name.getText());
        // eraseText(5) removes the five letters of Daisy before the new name is typed.
        clickOn(name).eraseText(5).write("Daisy May");
        clickOn(this.<Button>in("Edit Details", "#btnUpdate"));
        alertOk("Goat updated successfully.");
        TableView<Goat2> table = node("#goatsTable");
        // Column 3 holds the name, and the wait covers the list's reload.
        waitFor(() -> column(table, 3).contains("Daisy May"));
        assertEquals(1, count("SELECT COUNT(*) FROM GoatsT WHERE Name = 'Daisy May' AND Supplier_ID IS NULL"));
    }

    @Test
    @Order(4)
    void theTrialStopsTheEleventhGoat() throws Exception {
        // T3 to T10 add eight goats, bringing GoatsT to ten with T1 and T2.
        for (int i = 3; i <= 10; i++) {
            sql("INSERT INTO GoatsT (Tag_No, Name, Breed_ID, Sex, Date_Of_Birth, Flock_ID) VALUES ('T" + i + "', 'G" + i + "', 1, 'Female', 20230101, 1)");
        }
        openGoats();
        clickOn("#btnNewGoat");
        clickOn(this.<Button>in(FORM, "#btnSave"));
        // Saving an eleventh goat is stopped by the limit dialog, and cancelling leaves the count
        // at ten.
        waitFor(() -> lookup("Free Version Limit Reached").tryQuery().isPresent());
        clickOn("Cancel");
        assertEquals(10, count("SELECT COUNT(*) FROM GoatsT"));
    }
}
