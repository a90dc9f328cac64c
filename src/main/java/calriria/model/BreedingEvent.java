/*
 * Holds one breeding event as fixed strings plus an integer id, readable only through getters. The
 * nine-argument constructor fills every field from the caller. The three-argument one fills only
 * date, name and notes, sets the other text fields to empty strings and sets the id to 0.
 * matchesFilter then tests a search term against seven of the text fields.
 */
package calriria.model;

public class BreedingEvent {
    private int eventId;
    private String eventDate;
    private String tagNo;
    private String eventName;
    private String moreInfo;
    private String notes;
    private String status;
    private String dueDate;
    private String countDown;

    public BreedingEvent(int eventId, String eventDate, String tagNo, String eventName,
                         String moreInfo, String notes, String status, String dueDate, String countDown) {
        this.eventId = eventId;
        this.eventDate = eventDate;
        this.tagNo = tagNo;
        this.eventName = eventName;
        this.moreInfo = moreInfo;
        this.notes = notes;
        this.status = status;
        this.dueDate = dueDate;
        this.countDown = countDown;
    }

    public int getEventId() {
        return eventId;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getTagNo() {
        return tagNo;
    }

    public String getEventName() {
        return eventName;
    }

    public String getMoreInfo() {
        return moreInfo;
    }

    public String getNotes() {
        return notes;
    }

    public String getStatus() {
        return status;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getCountDown() {
        return countDown;
    }

    // Method for filtering
    public boolean matchesFilter(String filter) {
        // Both sides are lowercased, so case is ignored: filter "Kid" matches eventName "kidding".
        // An empty filter matches every event, and countDown and eventId are never searched. The
        // filter and each searched field must be non-null, because toLowerCase is called on them.
        filter = filter.toLowerCase();
        return eventDate.toLowerCase().contains(filter) ||
               tagNo.toLowerCase().contains(filter) ||
               eventName.toLowerCase().contains(filter) ||
               moreInfo.toLowerCase().contains(filter) ||
               notes.toLowerCase().contains(filter) ||
               status.toLowerCase().contains(filter) ||
               dueDate.toLowerCase().contains(filter);
    }

    // Short constructor: remaining fields default to empty
    public BreedingEvent(String eventDate, String eventName, String notes) {
        this.eventId = 0;
        this.eventDate = eventDate;
        this.tagNo = "";
        this.eventName = eventName;
        this.moreInfo = "";
        this.notes = notes;
        this.status = "";
        this.dueDate = "";
        this.countDown = "";
    }
}
