/*
 * Times a call: the constructor records the start time and logCompletion the end time.
 * logCompletion then builds a line with the method name, parameters, elapsed milliseconds, a
 * ResultCode label and an optional message in parentheses.
 */
package com.evlalor.cashew.tool;

public final class MethodTimer{
	private String methodName;
	private String params;
	private long startTime;
	private long endTime;
	private String tag;
	
	/**
	 * Null arguments fall back to a default tag, "Undefined Method" and empty parameters.
	 */
	public MethodTimer (String tag, String methodName, String params) {
		if (tag != null) {
			this.tag = tag;
		} else {
			this.tag = "DEBUGGER";
		}
		if (methodName != null) {
			this.methodName = methodName;
		} else {
			this.methodName = "Undefined Method";
		}
		if (params != null) {
			this.params = params;
		} else {
			this.params = "";
		}
		this.startTime = System.currentTimeMillis();
	}
	
	public final void logCompletion (ResultCode code, String msg) {
		endTime = System.currentTimeMillis();
		String addMsg = msg;
		if (msg != null && !msg.equals("")) {
			addMsg = "(" + addMsg + ")";
		}
		// For "load", "id=3", 42 ms, OK and "cached", the line is "load(id=3): 42ms - Ok
		// (cached)".
		String logOutput = (methodName + "(" + params + "): " + (endTime - startTime) + "ms - " + code.getLabel() + " " + addMsg);
	}
	
	public static enum ResultCode {
		OK("Ok"), 
		FAILED("Failed"), 
		NOTFOUND("Not Found");
		
		private String label;
		
		private ResultCode (String ts) {
			this.label = ts;
		}
	
		public final String getLabel() {
			return label;
		}
	}
}
