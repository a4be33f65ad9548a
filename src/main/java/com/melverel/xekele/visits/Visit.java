/*
 * Plain data holder for one visit row: id, destination, date, coordinates.
 */
package com.melverel.xekele.visits;

public class Visit
{
  public String id, destinationCode, registeredDate;
  public double longitude, latitude;
}
