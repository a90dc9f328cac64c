package calriria.model;

/**
 * A table row's id and name, shown by name in a ComboBox.
 */
public class IDandName {
    private final int id;
    private final String name;

    public IDandName(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    // The ComboBox shows this text
    @Override
    public String toString() { return name; }
}
