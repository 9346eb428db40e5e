/*
 * Plain data holder for one event: its name, start date, end date, description and id, all kept as
 * strings with no parsing or checks. It can be built in one call with all five values, or built
 * empty and filled through the setters; the fields are package-private, so code in the same
 * package can also reach them directly.
 */
package com.solravex.notibadge.foriphone.model;

public class EventModel {
    String nameOfEvent;
    String startDatesEvent;
    String endDatesEvent;
    String descriptionsEvent;
    String idEvent;

    public EventModel(String nameOfEvent, String startDatesEvent, String endDatesEvent, String descriptionsEvent,
                      String idEvent) {
        this.nameOfEvent = nameOfEvent;
        this.startDatesEvent = startDatesEvent;
        this.endDatesEvent = endDatesEvent;
        this.descriptionsEvent = descriptionsEvent;
        this.idEvent = idEvent;
    }

    /**
     * Leaves every field null until its setter is called.
     */
    public EventModel() {
    }

    public String getNameOfEvent() {
        return nameOfEvent;
    }

    public void setNameOfEvent(String nameOfEvent) {
        this.nameOfEvent = nameOfEvent;
    }

    public String getStartDatesEvent() {
        return startDatesEvent;
    }

    public void setStartDatesEvent(String startDatesEvent) {
        this.startDatesEvent = startDatesEvent;
    }

    public String getEndDatesEvent() {
        return endDatesEvent;
    }

    public void setEndDatesEvent(String endDatesEvent) {
        this.endDatesEvent = endDatesEvent;
    }

    public String getDescriptionsEvent() {
        return descriptionsEvent;
    }

    public void setDescriptionsEvent(String descriptionsEvent) {
        this.descriptionsEvent = descriptionsEvent;
    }

    public String getIdEvent() {
        return idEvent;
    }

    public void setIdEvent(String idEvent) {
        this.idEvent = idEvent;
    }
}
