/*
 * Models one goat as JavaFX observable properties so table columns and controls can bind to each
 * value. The constructor wraps every argument in its own property once. The accessors for each
 * field return the live property, read its value or set it in place, which keeps bindings
 * attached. matchesFilter performs a case-insensitive substring search over the text fields so
 * lists can be filtered.
 */
package calriria.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Goat2 {
    /**
     * Row selection flag, held beside the data and left out of searching.
     */
    private final BooleanProperty selected;
    private final IntegerProperty goatId;
    private final StringProperty tagNo;
    private final StringProperty name;
    /**
     * Age is text, so it is stored and searched exactly as given rather than computed.
     */
    private final StringProperty age;
    private final StringProperty growthStage;
    private final StringProperty sex;
    private final StringProperty colour;
    private final StringProperty breed;
    /**
     * The only numeric field apart from goatId; it is left out of matchesFilter, so typing a
     * number never matches on it.
     */
    private final DoubleProperty bloodPercentage;
    private final StringProperty flock;
    private final StringProperty status;


    public Goat2(boolean selected, int goatId, String tagNo, String name, String age, String growthStage,
            String sex, String color, String breed, double bloodPercentage, String flock, String status) {
// The parameter color is stored in the field colour, but all the public accessors use the spelling
// color.
this.selected = new SimpleBooleanProperty(selected);
this.goatId = new SimpleIntegerProperty(goatId);
this.tagNo = new SimpleStringProperty(tagNo);
this.name = new SimpleStringProperty(name);
this.age = new SimpleStringProperty(age);
this.growthStage = new SimpleStringProperty(growthStage);
this.sex = new SimpleStringProperty(sex);
this.colour = new SimpleStringProperty(color);
this.breed = new SimpleStringProperty(breed);
this.bloodPercentage = new SimpleDoubleProperty(bloodPercentage);
this.flock = new SimpleStringProperty(flock);
this.status = new SimpleStringProperty(status);
}


    // Property access
    public BooleanProperty selectedProperty() { return selected; }
    public boolean isSelected() { return selected.get(); }
    public void setSelected(boolean value) { selected.set(value); }

    public IntegerProperty goatIdProperty() { return goatId; }
    /**
     * getGoatId and getId return the same value, and both read the property, so they reflect any
     * later setGoatId.
     */
    public int getGoatId() { return goatId.get(); }
    public void setGoatId(int value) { goatId.set(value); }

 // Alias for getGoatId()
    public int getId() { return getGoatId(); }

    public StringProperty tagNoProperty() { return tagNo; }
    public String getTagNo() { return tagNo.get(); }
    public void setTagNo(String value) { tagNo.set(value); }

    public StringProperty nameProperty() { return name; }
    public String getName() { return name.get(); }
    public void setName(String value) { name.set(value); }

    public StringProperty ageProperty() { return age; }
    public String getAge() { return age.get(); }
    public void setAge(String value) { age.set(value); }

    public StringProperty growthStageProperty() { return growthStage; }
    public String getGrowthStage() { return growthStage.get(); }
    public void setGrowthStage(String value) { growthStage.set(value); }

    public StringProperty sexProperty() { return sex; }
    public String getSex() { return sex.get(); }
    public void setSex(String value) { sex.set(value); }

    /**
     * Because the accessors are named color, anything that looks up this value by property name
     * must use "color", not "colour".
     */
    public StringProperty colorProperty() { return colour; }
    public String getColor() { return colour.get(); }
    public void setColor(String value) { colour.set(value); }

    public StringProperty breedProperty() { return breed; }
    public String getBreed() { return breed.get(); }
    public void setBreed(String value) { breed.set(value); }

    public DoubleProperty bloodPercentageProperty() { return bloodPercentage; }
    public double getBloodPercentage() { return bloodPercentage.get(); }
    public void setBloodPercentage(double value) { bloodPercentage.set(value); }

    public StringProperty flockProperty() { return flock; }
    public String getFlock() { return flock.get(); }
    public void setFlock(String value) { flock.set(value); }

    public StringProperty statusProperty() { return status; }
    public String getStatus() { return status.get(); }
    public void setStatus(String value) { status.set(value); }

    // Filter support
    public boolean matchesFilter(String filter) {
        // Both the filter and each field are lowercased, so "boer" matches breed "Boer Cross".
        // Nine text fields are tested, while goatId, bloodPercentage and selected are not. An
        // empty filter matches every goat, and each searched field must hold a non-null string
        // because toLowerCase is called on it.
        filter = filter.toLowerCase();
        return tagNo.get().toLowerCase().contains(filter) ||
               name.get().toLowerCase().contains(filter) ||
               age.get().toLowerCase().contains(filter) ||
               growthStage.get().toLowerCase().contains(filter) ||
               sex.get().toLowerCase().contains(filter) ||
               colour.get().toLowerCase().contains(filter) ||
               breed.get().toLowerCase().contains(filter) ||
               flock.get().toLowerCase().contains(filter) ||
               status.get().toLowerCase().contains(filter);
    }

}
