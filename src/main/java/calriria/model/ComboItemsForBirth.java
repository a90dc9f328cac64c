package calriria.model;

/**
 * The breed or flock id and name offered on the birth registration form.
 */
public class ComboItemsForBirth extends IDandName {

    public ComboItemsForBirth(int id, String name) {
        super(id, name);
    }
}
