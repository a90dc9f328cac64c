/*
 * Holds one health record for a tagged animal as plain strings plus an integer id, and offers a
 * case-insensitive text match for filtering lists of records. The full constructor takes every
 * field as given. The short constructor takes only date, disease and drug, sets the id to 0 and
 * fills every other text field with an empty string instead of null.
 */
package calriria.model;

public class Health {
  private int healthId;
  private String healthDate;
  private String tagNo;
  private String healthTarget;
  private String healthMeasure;
  private String action;
  private String disease;
  private String signs;
  private String cbs;
  private String weight;
  private String drugGiven;
  private String dosage;
  private String healthNotes;
  

  public Health(int healthId, String healthDate,String tagNo,String healthTarget,String healthMeasure,String action,String disease,String signs,String cbs,String weight,String drugGiven,String dosage, String healthNotes){
      this.healthId = healthId;
      this.healthDate = healthDate;
      this.tagNo=tagNo;
      this.healthTarget=healthTarget;
      this.healthMeasure=healthMeasure;
      this.action=action;
      this.disease=disease;
      this.signs=signs;
      this.cbs=cbs;
      this.weight=weight;
      this.drugGiven=drugGiven;
      this.dosage=dosage;
      this.healthNotes= healthNotes;

      
  }
  

  // Getters
  public int getHealthId() { return healthId; }
  public String getHealthDate() { return healthDate; }
  public String getTagNo() { return tagNo; }
  public String getHealthTarget() { return healthTarget; }
  public String getHealthMeasure() { return healthMeasure; }
  public String getAction() { return action; }
  public String getDisease() { return disease; }
  public String getSigns() { return signs; }
  public String getCbs() { return cbs; }
  public String getWeight() { return weight; }
  public String getDrugGiven() { return drugGiven; }
  public String getDosage() { return dosage; }
  public String getHealthNotes() { return healthNotes; }

/**
 * Lower-cases the filter once, then returns true when it appears in the date, tag, target,
 * measure, action, disease or drug given, all lower-cased. Signs, cbs, weight, dosage and notes
 * are not searched. For example, "PEN" matches a disease of "Penicillin reaction". A null filter,
 * or a null value in any searched field, throws a NullPointerException.
 */
public boolean healthFilter(String filter){
  filter = filter.toLowerCase();
  if (healthDate.toLowerCase().contains(filter) || tagNo.toLowerCase().contains(filter) || 
  healthTarget.toLowerCase().contains(filter)|| healthMeasure.toLowerCase().contains(filter)|| 
  action.toLowerCase().contains(filter)|| disease.toLowerCase().contains(filter) ||
  drugGiven.toLowerCase().contains(filter)){
    return true;
  }else{
    return false;
  }
}

   /**
    * Useful where only date, disease and drug are known. Because the other text fields are
    * non-null, healthFilter can call toLowerCase on them without throwing.
    */
   public Health(String healthDate, String disease, String drugGiven) {
    this.healthId = 0;
    this.healthDate = healthDate;
    this.tagNo = "";
    this.healthTarget = "";
    this.healthMeasure = "";
    this.action = "";
    this.disease = disease;
    this.signs = "";
    this.cbs = "";
    this.weight = "";
    this.drugGiven = drugGiven;
    this.dosage = "";
    this.healthNotes = "";
}


}
