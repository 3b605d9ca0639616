package com.cytatia.android.mrs;

public class Ports{     //holds the port id, its name and its check state
	public int id;
	public String name;
	public int check;
	public Ports(int id, String name,int check,int valueOfTopCamera)  //constructor
	{
		this.id= id;
		this.name = name;
		this.check = check;
	}

	@Override                           //overridden version of toString
	public String toString() {
		return name;               //will be returning name 
	}
	public int checkbox()
	{
		return check;
	}


}
