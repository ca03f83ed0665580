package com.beltator.marathibalgeete.classes;

import java.io.Serializable;

/**
 * Entry type of the list that Pojo_chracerdata holds.
 */
public class Pojo_charaterchild implements Serializable {
}
