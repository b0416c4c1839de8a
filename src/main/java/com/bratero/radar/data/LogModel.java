/*
 * One logged operation. toStrig joins the five text fields with spaces, adds a trailing space and
 * leaves out id.
 */
package com.bratero.radar.data;

public class LogModel {
    public int id;
    public String username;
    public String time;
    public String operation;
    public String devicename;
    public String detial;

    public String toStrig(){
        return username + " " + time + " " + operation + " " + devicename + " " + detial + " ";
    }
}
