/*
 * Immutable pair linking a goat's numeric id to its tag number, set once in the constructor and
 * read through getters.
 */
package calriria.model;

public class GoatIDandTagNo {
    private final int goatId;
    private final String tagNo;

    public GoatIDandTagNo(int goatId, String tagNo) {
        this.goatId = goatId;
        this.tagNo = tagNo;
    }

    public int getGoatId() {
        return goatId;
    }

    public String getTagNo() {
        return tagNo;
    }
}
