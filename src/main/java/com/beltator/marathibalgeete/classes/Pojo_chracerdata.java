/*
 * Serializable holder pairing a name with a list of child entries, both set in the constructor and
 * replaceable through setters.
 */
package com.beltator.marathibalgeete.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class Pojo_chracerdata implements Serializable{
	
	String Name;
	
	
	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}
	public ArrayList<Pojo_charaterchild> getArrayListPojo_Character_Child() {
		return arrayListPojo_Character_Child;
	}


	public void setArrayListPojo_Character_Child(
			ArrayList<Pojo_charaterchild> arrayListPojo_Character_Child) {
		this.arrayListPojo_Character_Child = arrayListPojo_Character_Child;
	}


	/**
	 * Declared after its accessors; the list is stored by reference, so the caller's later edits
	 * to it show here.
	 */
	ArrayList<Pojo_charaterchild>  arrayListPojo_Character_Child;
	
	/**
	 * Stores both arguments unchanged, with no null check.
	 */
	public Pojo_chracerdata(String Name,ArrayList<Pojo_charaterchild>  arrayListPojo_Character_Child) {
		
		
		this.Name = Name;
		this.arrayListPojo_Character_Child=arrayListPojo_Character_Child;
	}

	
}
