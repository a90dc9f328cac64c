/*
 * Represents a single event tied to a tag number, keeping id, tag, type and date in JavaFX
 * properties so views can bind to them; the getters and setters read and write the values inside
 * those properties.
 */
package calriria.model;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Event {

    /**
     * The property accessor is spelled eventIdProperty while the getter and setter use getEventID
     * and setEventID, so name-based lookups must use the matching spelling for each.
     */
    private final IntegerProperty eventID;
    private final StringProperty tagNo;
    private final StringProperty eventType;
    private final StringProperty eventDate;

    public Event(int eventID, String tagNo, String eventType, String eventDate) {
        // The date is kept as text, not as a date type, so whatever format the caller passes is
        // stored unchecked.
        this.eventID = new SimpleIntegerProperty(eventID);
        this.tagNo = new SimpleStringProperty(tagNo);
        this.eventType = new SimpleStringProperty(eventType);
        this.eventDate = new SimpleStringProperty(eventDate);
    }

    // Property getters
    public IntegerProperty eventIdProperty() {
        return eventID;
    }

    public StringProperty tagNoProperty() {
        return tagNo;
    }

    public StringProperty eventTypeProperty() {
        return eventType;
    }

    public StringProperty eventDateProperty() {
        return eventDate;
    }

    // Standard getters
    public int getEventID() {
        return eventID.get();
    }

    public String getTagNo() {
        return tagNo.get();
    }

    public String getEventType() {
        return eventType.get();
    }

    public String getEventDate() {
        return eventDate.get();
    }

    // Standard setters
    public void setEventID(int id) {
        this.eventID.set(id);
    }

    public void setTagNo(String tag) {
        this.tagNo.set(tag);
    }

    public void setEventType(String type) {
        this.eventType.set(type);
    }

    public void setEventDate(String date) {
        this.eventDate.set(date);
    }
}
