/*
 * Holds one chat message: its text, whether it belongs to the local user, whether it is a status
 * line, and an optional time and local id. The three constructors cover plain text, a JSON record
 * and status lines.
 */
package com.ralvirix.baseclient.v4.adapters;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

	boolean isStatusMessage;
	public String message;
	boolean isMine;
	public Long timestamp;
	public Long localID;
	public Message(String message, boolean isMine) {
		this.message = message;
		this.isMine = isMine;
		this.isStatusMessage = false;	
		this.timestamp=0L;
	}

    /**
     * Reads "message" as required and "time" and "_localId" as optional. Absent optional keys
     * leave those Longs null, while the text constructor sets timestamp to 0. If "message" is
     * missing, the exception is printed and every field keeps its default, so isMine is false even
     * when true was passed.
     */
    public Message(JSONObject messageObj, boolean isMine) {
        try {
			this.message = messageObj.getString("message");
			if (messageObj.has("time"))
				this.timestamp=messageObj.getLong("time");
			if (messageObj.has("_localId"))
				this.localID=messageObj.getLong("_localId");
			this.isMine = isMine;
	        this.isStatusMessage = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    }

	public Message(boolean isStatusMessage, String message) {
		this.message = message;
		this.isMine = false;
		this.isStatusMessage = isStatusMessage;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public boolean isMine() {
		return isMine;
	}
	
	public void setMine(boolean isMine) {
		this.isMine = isMine;
	}
	
	public boolean isStatusMessage() {
		return isStatusMessage;
	}
	
	public void setStatusMessage(boolean isStatusMessage) {
		this.isStatusMessage = isStatusMessage;
	}
	
}
