package com.dorratra.introscope.spec.server.appmap.impl;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;
import com.dorratra.introscope.spec.server.appmap.IPermissable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * EPAdapter App Map Owner Interface - describes the external representation of an App Map Owner
 * 
 * The App Map Owner is similar to AppMapElement but further restricts it to have an Id and Name 
 * 
 */
public class AAppMapOwner implements IAppMapOwner, IPermissable, Externalizable {
	private long fId;
	/**
	 * "<Unknown>" is seen only through the no-arg constructor before readExternal runs. Every
	 * other constructor overwrites it.
	 */
	private String fName = "<Unknown>";
	
	public static class OutOfTheBoxAppMapPermission extends AAppMapPropertyEnum implements IPermissable.IAppMapPermission{

		public OutOfTheBoxAppMapPermission()
		{
		}
		
		private OutOfTheBoxAppMapPermission(String name) {
			super(name);		
		}			
		public static OutOfTheBoxAppMapPermission Read = new OutOfTheBoxAppMapPermission("Read");
		public static OutOfTheBoxAppMapPermission Write = new OutOfTheBoxAppMapPermission("Write");
		public static OutOfTheBoxAppMapPermission All = new OutOfTheBoxAppMapPermission("All");
		public static OutOfTheBoxAppMapPermission None = new OutOfTheBoxAppMapPermission("None");
		
		public String getAsString(){
			return super.toString();
		}
	}
	
	/**
	 * Owners built without a permission get None.
	 */
	private IPermissable.IAppMapPermission fPermission = OutOfTheBoxAppMapPermission.None;
	/**
	 * Its name is the string that isNullInstance compares by identity.
	 */
	private static final AAppMapOwner kNullAppMapOwner = new AAppMapOwner (0, "Null");

	public AAppMapOwner(long i, String ownerName)
	{
		fId = i;
		fName = ownerName;
	}
	
	public AAppMapOwner(int i, String ownerName)
	{
		fId = i;
		fName = ownerName;
	}
	
	public AAppMapOwner(int i, String ownerName, IPermissable.IAppMapPermission permissionType)
	{
		fId = i;
		fName = ownerName;
		fPermission = permissionType;
	}
	
	
	/**
	 * Defined in place of a constructor to allow reuse of instances 
	 * Only i and ownerName are needed to condsider  it Null Instance.
	 * @param i
	 * @param ownerName
	 * @return
	 */
	public static AAppMapOwner getInstance(long i, String ownerName){
		if (ownerName == null){
			// A null name always yields the shared null owner with id 0, whatever id was passed.
			return kNullAppMapOwner;
		}else{	
			return new AAppMapOwner(i, ownerName);
		}
	}
	
	
	/**
	 * Defined in place of a constructor to allow reuse of instances 
	 * Only i and ownerName are needed to condsider  it Null Instance.
	 * @param i
	 * @param ownerName
	 * @return
	 */
	public static AAppMapOwner getInstance(int i, String ownerName){
		if (ownerName == null){
			return kNullAppMapOwner;
		}else{	
			return new AAppMapOwner(i, ownerName);
		}
	}
	
	/**
	 * Defined in place of a constructor to allow reuse of instances 
	 * Only i and ownerName are needed to condsider  it Null Instance.
	 * @param i
	 * @param ownerName
	 * @return
	 */
	public static AAppMapOwner getInstance(int i, String ownerName, IPermissable.IAppMapPermission permissionType){
		if (ownerName == null){
			return kNullAppMapOwner;
		}else{	
			return new AAppMapOwner(i, ownerName, permissionType);
		}
	}
	
	/**
	 * For externalizeable
	 */
	public AAppMapOwner(){
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public long getId()
	{
		return fId;
	}
	


	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return fName;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isNullInstance() {
		// Compares references, not contents: an owner counts as null only when it holds the very
		// same name string as the shared null owner.
		if (getName() == kNullAppMapOwner.getName()){
			return true;
		}else{
			return false;
		}
	}
	

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads id, name and permission in the same order writeExternal writes them.
		fId = in.readLong();
		// The name read here must be non-null, since equals is called on it next.
		fName = (String)in.readObject();
		// reuse the shared instance's name so identity comparison in isNullInstance holds
		if (fName.equals("Null")){
			fName = kNullAppMapOwner.getName();
		}
		fPermission = (IPermissable.IAppMapPermission)in.readObject();
		
		
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(fId);
		out.writeObject(fName);
		out.writeObject(fPermission);		
	}
	
	@Override
	public String toString(){
		// For example, id 42 and name "Orders" print as "Orders[42]".
		return fName + "[" + fId +"]";
	}

	public IPermissable.IAppMapPermission getPermission() {
		return fPermission;
	}
	
	public void setPermisson(IPermissable.IAppMapPermission permissionType) {
		fPermission = permissionType;
	}

	public final boolean isDelayedInstance() {
		// Owners are never delayed instances.
		return false;
	}
}
