/*
 * A plain record of one attendance mark, stored by ScheduleMannager as a row of the schedules
 * table.
 */
package com.melverel.xekele.schedules;

public class Schedule
{
  /**
   * id holds the row _id as text and is filled in by add or getAll. action is 1 for an input
   * mark and 2 for an output mark.
   */
  public String id, destinationCode, registeredDate;
  public int action;
  public double longitude, latitude;
}
