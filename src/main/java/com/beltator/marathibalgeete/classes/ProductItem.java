/*
 * Plain data holder whose nine public fields are read and written directly; timestamp is a boxed
 * Long and can be null.
 */
package com.beltator.marathibalgeete.classes;

public class ProductItem {
    public String idItem;
    public String idStream;
    public String title;
    public String content;
    public String extra1;
    public String subtitle;
    public Long timestamp;
    public String pictureTh;
    public String attachments;
}
