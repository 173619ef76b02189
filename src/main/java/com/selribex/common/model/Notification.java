/*
 * Plain data holder for one notification, with sender details, target area, message, and created
 * and read timestamps.
 */
package com.selribex.common.model;

public class Notification {
    public String id;
    public long dateCreate;
    public long dateRead;
    public String type;
    public String idReceiver;
    public String idSender;
    public String senderName;
    public String senderPic;
    public String idArea;
    public String area;
    public String message;
    public boolean senderIsConsumer;
}
