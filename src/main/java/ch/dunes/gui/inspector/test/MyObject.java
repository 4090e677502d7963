/*
 * Sample object inspected by the TestDescriptor demo window: a name, a date and a number.
 */
package ch.dunes.gui.inspector.test;

import java.util.Date;

public class MyObject {
  private String name;
  private Date date;
  private Integer number;

  public MyObject(String name, Date date, Integer number) {
    this.name = name;
    this.date = date;
    this.number = number;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public Integer getNumber() {
    return number;
  }

  public void setNumber(Integer number) {
    this.number = number;
  }
}
