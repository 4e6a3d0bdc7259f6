/*
 * Holds a packet as a type string plus a JSON object and converts it to and from the wire form
 * {"packetType": ..., "content": ...}. Subclasses pull their fields out by overriding
 * decodeContent, which runs both when a packet is built from content and when fromBytes rebuilds
 * one. In fromBytes, the resolver decides which subclass is created for a given type string.
 */
package com.brarivo.lib.ipc;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class IpcPacket {
	
	/**
	 * Every packet created through the single-argument initializer shares this one instance, so a
	 * change to it would show in all of them.
	 */
	private static final JSONObject EMPTY_CONTENT = new JSONObject();
	
	protected String mPacketType;
	protected JSONObject mContent;
	
	protected IpcPacket(){}
	
	protected IpcPacket(String packetType){
		initializePacket(packetType);
	}
	
	public IpcPacket(String packetType, JSONObject content){
		initializePacket(packetType, content);
	}
	
	public String getPacketType(){
		return mPacketType;
	}
	
	public byte[] toBytes(){
		return toString().getBytes(StandardCharsets.UTF_8);
	}
	
	@Override
	public String toString(){
		var result = new JSONObject();
		result.put("packetType", mPacketType);
		// org.json omits a key whose value is null, so a null content leaves no "content" field.
		result.put("content", mContent);
		return result.toString();
	}
	
	public static IpcPacket fromBytes(byte[] bytes, PacketResolver resolver) throws IpcException{
		// JSON errors become InvalidPacketException, and IpcException from the resolver or
		// decodeContent passes through unchanged. Anything else is wrapped.
		try{
			var parsed = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
			String packetType = parsed.getString("packetType");
			// optJSONObject yields null when the key is missing or not an object, so decodeContent
			// may receive null.
			JSONObject content = parsed.optJSONObject("content");
			
			IpcPacket result = resolver.createPacket(packetType);
			// These fields are set after the resolver's constructor runs and replace whatever it
			// stored.
			result.mPacketType = packetType;
			result.mContent = content;
			result.decodeContent(content);
			return result;
		}catch(JSONException ex){
			throw new InvalidPacketException("Invalid JSON object", ex);
		}catch(IpcException ex){
			throw ex;
		}catch(Exception ex){
			throw new IpcException("Occurred an error", ex);
		}
	}
	
	protected void initializePacket(String packetType){
		mPacketType = packetType;
		mContent = EMPTY_CONTENT;
	}
	
	/**
	 * Any decode failure is rethrown unchecked, so public constructors need not declare
	 * IpcException.
	 */
	protected void initializePacket(String packetType, JSONObject content){
		try{
			mPacketType = packetType;
			mContent = content;
			decodeContent(mContent);
		}catch(Exception ex){
			throw new IllegalArgumentException("Failed to initialize packet", ex);
		}
	}
	
	protected void decodeContent(JSONObject content) throws IpcException{
		// Do nothing
	}
}
