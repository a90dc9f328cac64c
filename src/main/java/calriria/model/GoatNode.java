/*
 * Describes one goat by tag number, name, sex and a relation label, each held in a JavaFX string
 * property.
 */
package calriria.model;

import javafx.beans.property.SimpleStringProperty;

public class GoatNode {

    // Fields representing a goat's identity and relationship
    private final SimpleStringProperty tagNo;
    /**
     * The fields are final, so the property objects never change, and there are no setters; values
     * change only through the returned properties.
     */
    private final SimpleStringProperty name;
    private final SimpleStringProperty sex;
    private final SimpleStringProperty relation;

    // Constructor to initialize the goat's details
    public GoatNode(String tagNo, String name, String sex, String relation) {
        this.tagNo = new SimpleStringProperty(tagNo);
        this.name = new SimpleStringProperty(name);
        this.sex = new SimpleStringProperty(sex);
        this.relation = new SimpleStringProperty(relation);
    }

    // Getter methods
    public String getTagNo() {
        return tagNo.get();
    }

    public String getName() {
        return name.get();
    }

    public String getSex() {
        return sex.get();
    }

    public String getRelation() {
        return relation.get();
    }

    // Property getters
    public SimpleStringProperty tagNoProperty() {
        // Returns the concrete SimpleStringProperty, so callers can bind to it or call set on it
        // directly.
        return tagNo;
    }

    public SimpleStringProperty nameProperty() {
        return name;
    }

    public SimpleStringProperty sexProperty() {
        return sex;
    }

    public SimpleStringProperty relationProperty() {
        return relation;
    }
}
