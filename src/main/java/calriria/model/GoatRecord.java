/*
 * Plain data holder with public mutable fields and no methods; unset ints and doubles default to 0
 * and the three picture arrays default to null.
 */
package calriria.model;

public class GoatRecord {
    public String tag;
    public String name;
    public String sex;
    public String dob;
    public String color;
    public String doa;
    public String notes;
    public int breedId;
    public int supplierId;
    public int flockId;
    public double bloodPct;
    public double birthWeight;
    public byte[] pic0;
    public byte[] pic1;
    public byte[] pic2;
    public int goatId;

}
