/*
 * Plain record of package-private fields and no methods; strings default to null, views to zero.
 */
package com.beltator.marathibalgeete.sections;

public class MostViewRecord{
    
    String idStream;
    String title;
    String subtitle;
    int views;
    
    String _idItem;
    String idItem;
    String extra1;
    String extra2;
    
    String videoUrl;
}
